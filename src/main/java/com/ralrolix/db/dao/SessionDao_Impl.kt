/*
 * Implements SessionDao over a RoomDatabase: writes go through statement adapters inside explicit
 * transactions, and reads map rows of the sessions table into SessionData objects. insert uses the
 * abort-on-conflict insert adapter, delete matches rows by uid and chatSessionId, and both update
 * and insertAll go through the upsertion adapter, which pairs a plain insert with an update. Every
 * write begins a transaction, marks it successful only after the adapter call returns, and ends it
 * in finally, so a thrown exception rolls the change back. getSessions returns LiveData that
 * re-runs its query whenever the sessions table is invalidated.
 */
package com.ralrolix.db.dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import com.ralrolix.model.SessionData
import java.util.concurrent.Callable

class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfSessionData: EntityInsertionAdapter<SessionData>

  private val __deletionAdapterOfSessionData: EntityDeletionOrUpdateAdapter<SessionData>

  /**
   * Tries the plain insert first and, when Room detects a unique-constraint conflict, runs the
   * update for that entity instead, so an existing row is overwritten rather than causing an
   * error.
   */
  private val __upsertionAdapterOfSessionData: EntityUpsertionAdapter<SessionData>
  init {
    this.__db = __db
    this.__insertionAdapterOfSessionData = SessionInsertAdapter(__db)
    this.__deletionAdapterOfSessionData = SessionDeleteAdapter(__db)
    this.__upsertionAdapterOfSessionData = EntityUpsertionAdapter<SessionData>(SessionPlainInsertAdapter(__db), SessionUpdateAdapter(__db))
  }

  public override fun insert(record: SessionData) {
    // Room throws here when called from inside a suspending transaction, where this blocking
    // transaction must not be opened.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // With INSERT OR ABORT a conflicting row makes this throw, so setTransactionSuccessful is
      // skipped and endTransaction rolls the write back.
      __insertionAdapterOfSessionData.insert(record)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun delete(record: SessionData) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Removes rows whose uid and chatSessionId equal the record's; if none match, nothing
      // changes and no error is raised.
      __deletionAdapterOfSessionData.handle(record)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun update(record: SessionData) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // This upserts, so a record with no matching row is inserted rather than ignored.
      __upsertionAdapterOfSessionData.upsert(record)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun insertAll(records: List<SessionData>) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Every record is upserted inside one shared transaction, so existing rows are updated
      // instead of aborting, a failure on any record rolls back the whole list, and an empty list
      // commits with no writes.
      __upsertionAdapterOfSessionData.upsert(records)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun getSessions(uid: String?): LiveData<List<SessionData>?> {
    // Rows come back most recently updated first, e.g. a session with updateTime 200 is listed
    // before one with 100.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM sessions WHERE uid = ? ORDER BY updateTime DESC", 1)
    var _argIndex: Int = 1
    if (uid == null) {
      // A null uid binds NULL, and uid = NULL is never true in SQL, so the list is then empty.
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindString(_argIndex, uid)
    }
    // The false argument runs the query outside a transaction; the callable re-runs on each
    // invalidation of the sessions table and reuses the same bound statement each time.
    return __db.invalidationTracker.createLiveData(arrayOf("sessions"), false, object : Callable<List<SessionData>?> {
      public override fun call(): List<SessionData>? {
        val _cursor: Cursor = query(__db, _statement, false)
        try {
          val _cursorIndexOfUid: Int = getColumnIndexOrThrow(_cursor, "uid")
          val _cursorIndexOfChatSessionId: Int = getColumnIndexOrThrow(_cursor, "chatSessionId")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfCurrentMessageId: Int = getColumnIndexOrThrow(_cursor,
              "currentMessageId")
          val _cursorIndexOfCreateTime: Int = getColumnIndexOrThrow(_cursor, "createTime")
          val _cursorIndexOfUpdateTime: Int = getColumnIndexOrThrow(_cursor, "updateTime")
          val _cursorIndexOfRoleId: Int = getColumnIndexOrThrow(_cursor, "roleId")
          val _cursorIndexOfPrologue: Int = getColumnIndexOrThrow(_cursor, "prologue")
          val _cursorIndexOfAvatarImageUrl: Int = getColumnIndexOrThrow(_cursor,
              "avatarImageUrl")
          val _cursorIndexOfBackgroundImageUrl: Int = getColumnIndexOrThrow(_cursor,
              "backgroundImageUrl")
          val _cursorIndexOfIsSelect: Int = getColumnIndexOrThrow(_cursor, "isSelect")
          val _cursorIndexOfKnowledgeId: Int = getColumnIndexOrThrow(_cursor,
              "knowledgeId")
          val _result: MutableList<SessionData> = ArrayList<SessionData>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: SessionData
            val _tmpUid: String?
            if (_cursor.isNull(_cursorIndexOfUid)) {
              _tmpUid = null
            } else {
              _tmpUid = _cursor.getString(_cursorIndexOfUid)
            }
            val _tmpChatSessionId: String?
            if (_cursor.isNull(_cursorIndexOfChatSessionId)) {
              _tmpChatSessionId = null
            } else {
              _tmpChatSessionId = _cursor.getString(_cursorIndexOfChatSessionId)
            }
            val _tmpTitle: String?
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            }
            val _tmpCurrentMessageId: Int
            _tmpCurrentMessageId = _cursor.getInt(_cursorIndexOfCurrentMessageId)
            val _tmpCreateTime: Long
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime)
            val _tmpUpdateTime: Long
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime)
            val _tmpRoleId: String?
            if (_cursor.isNull(_cursorIndexOfRoleId)) {
              _tmpRoleId = null
            } else {
              _tmpRoleId = _cursor.getString(_cursorIndexOfRoleId)
            }
            val _tmpPrologue: String?
            if (_cursor.isNull(_cursorIndexOfPrologue)) {
              _tmpPrologue = null
            } else {
              _tmpPrologue = _cursor.getString(_cursorIndexOfPrologue)
            }
            val _tmpAvatarImageUrl: String?
            if (_cursor.isNull(_cursorIndexOfAvatarImageUrl)) {
              _tmpAvatarImageUrl = null
            } else {
              _tmpAvatarImageUrl = _cursor.getString(_cursorIndexOfAvatarImageUrl)
            }
            val _tmpBackgroundImageUrl: String?
            if (_cursor.isNull(_cursorIndexOfBackgroundImageUrl)) {
              _tmpBackgroundImageUrl = null
            } else {
              _tmpBackgroundImageUrl = _cursor.getString(_cursorIndexOfBackgroundImageUrl)
            }
            val _tmpIsSelect: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsSelect)
            // The flag is stored as an integer, and any nonzero value, e.g. 2, reads back as true.
            _tmpIsSelect = _tmp != 0
            val _tmpKnowledgeId: String?
            if (_cursor.isNull(_cursorIndexOfKnowledgeId)) {
              _tmpKnowledgeId = null
            } else {
              _tmpKnowledgeId = _cursor.getString(_cursorIndexOfKnowledgeId)
            }
            _item = SessionData()
            // uid and chatSessionId are asserted non-null, so a row holding NULL in either throws
            // NullPointerException and fails the whole query.
            _item.setUid(_tmpUid!!)
            _item.setChatSessionId(_tmpChatSessionId!!)
            _item.setTitle(_tmpTitle)
            _item.setCurrentMessageId(_tmpCurrentMessageId)
            _item.setCreateTime(_tmpCreateTime)
            _item.setUpdateTime(_tmpUpdateTime)
            _item.setRoleId(_tmpRoleId)
            _item.setPrologue(_tmpPrologue)
            _item.setAvatarImageUrl(_tmpAvatarImageUrl)
            _item.setBackgroundImageUrl(_tmpBackgroundImageUrl)
            _item.setIsSelect(_tmpIsSelect)
            _item.setKnowledgeId(_tmpKnowledgeId)
            _result.add(_item)
          }
          return _result
        } finally {
          // Closed in finally so the cursor is freed even when mapping a row throws.
          _cursor.close()
        }
      }

      // The statement is released only when this callable is garbage-collected, because every
      // re-run of call() reuses it.
      protected fun finalize() {
        _statement.release()
      }
    })
  }
}

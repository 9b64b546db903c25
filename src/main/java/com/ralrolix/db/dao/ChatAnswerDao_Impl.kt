/*
 * Stores ChatDataDetail rows in the chatDetail table of a Room database and reads them back. The
 * init block builds five statement adapters. Each pairs an SQL string with a bind method that
 * writes the entity's nineteen fields to numbered placeholders in the same column order. Booleans
 * become 1 or 0, and the three list fields become strings through RoomListConverters. insert,
 * delete and update run their transaction at once on the calling thread. insertAll, upsert and
 * upsertList return a Completable whose transaction runs only when it is subscribed.
 * getChatAnswerDatas returns a Single that reads every row and rebuilds each entity through its
 * setters, turning the stored strings back into lists.
 */
package com.ralrolix.db.dao

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.rxjava3.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.ralrolix.model.ChatDataDetail
import com.ralrolix.model.RoomListConverters
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.Callable

/**
 * All adapters and queries share the one RoomDatabase passed in, and every write method opens and
 * ends its own transaction on it.
 */
class ChatAnswerDao_Impl(
  private val __db: RoomDatabase,
) : ChatAnswerDao {
  /**
   * Adapter behind insert. Its INSERT OR ABORT makes a constraint conflict throw and abort the
   * statement instead of replacing the existing row.
   */
  private val __insertionAdapterOfChatDataDetail: EntityInsertionAdapter<ChatDataDetail>

  /**
   * Adapter behind insertAll. It binds exactly like the one above, but INSERT OR REPLACE removes
   * any row that conflicts and writes the new one in its place.
   */
  private val __insertionAdapterOfChatDataDetail_1: EntityInsertionAdapter<ChatDataDetail>

  /**
   * Matches rows only by messageId, so every other field of the entity passed to delete has no
   * effect on which row is removed.
   */
  private val __deletionAdapterOfChatDataDetail: EntityDeletionOrUpdateAdapter<ChatDataDetail>

  /**
   * Adapter behind update. It rewrites all nineteen columns of the row whose messageId equals the
   * entity's messageId, and OR ABORT makes a constraint conflict throw.
   */
  private val __updateAdapterOfChatDataDetail: EntityDeletionOrUpdateAdapter<ChatDataDetail>

  /**
   * Pairs a plain insert with a plain update. Room's upsertion adapter tries the insert first and
   * runs the update only when the insert fails on a unique constraint.
   */
  private val __upsertionAdapterOfChatDataDetail: EntityUpsertionAdapter<ChatDataDetail>

  init {
    this.__insertionAdapterOfChatDataDetail = object : EntityInsertionAdapter<ChatDataDetail>(__db) {
      override fun createQuery(): String =
          "INSERT OR ABORT INTO `chatDetail` (`type`,`parentId`,`messageId`,`content`,`thinkingContent`,`thinkingSeconds`,`isSelf`,`time`,`thinkingEnabled`,`searchEnabled`,`knowledgeEnabled`,`webSearched`,`uid`,`chatSessionId`,`status`,`references`,`knowledgeReferences`,`fileList`,`shareCreate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in createQuery. For example, messageId is the
      // third column, so it goes to index 3. Reordering either side without the other would store
      // values in the wrong columns.
      override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
        statement.bindLong(1, entity.type.toLong())
        statement.bindLong(2, entity.parentId.toLong())
        statement.bindLong(3, entity.messageId.toLong())
        // A null content is written as SQL NULL through bindNull, because bindString takes only a
        // non-null string.
        if (entity.content == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.content)
        }
        if (entity.thinkingContent == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.thinkingContent)
        }
        statement.bindLong(6, entity.thinkingSeconds.toLong())
        // SQLite has no boolean type, so isSelf is stored as the integer 1 for true and 0 for
        // false. The same pattern applies to the other flags.
        val _tmp: Int = if (entity.isSelf) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // time is already a Long and is bound as it is, with no conversion.
        statement.bindLong(8, entity.time)
        val _tmp_1: Int = if (entity.isThinkingEnabled) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isSearchEnabled) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isKnowledgeEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isWebSearched) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        if (entity.uid == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, entity.uid)
        }
        if (entity.chatSessionId == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, entity.chatSessionId)
        }
        if (entity.status == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, entity.status)
        }
        // The references list is turned into one string by the converter. A null result from the
        // converter is stored as NULL rather than as a string.
        val _tmp_5: String? = RoomListConverters.fromReferencesList(entity.references)
        if (_tmp_5 == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmp_5)
        }
        val _tmp_6: String? = RoomListConverters.fromKnowledgeReferencesList(entity.knowledgeReferences)
        if (_tmp_6 == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmp_6)
        }
        val _tmp_7: String? = RoomListConverters.fromChatFileItemList(entity.fileList)
        if (_tmp_7 == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmp_7)
        }
        // shareCreate fills the nineteenth and last placeholder, matching the final column in the
        // query.
        val _tmp_8: Int = if (entity.isShareCreate) 1 else 0
        statement.bindLong(19, _tmp_8.toLong())
      }
    }
    // Same column list and binding as the first adapter. Only the conflict clause differs, so any
    // change to the columns must be made in both.
    this.__insertionAdapterOfChatDataDetail_1 = object : EntityInsertionAdapter<ChatDataDetail>(__db) {
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chatDetail` (`type`,`parentId`,`messageId`,`content`,`thinkingContent`,`thinkingSeconds`,`isSelf`,`time`,`thinkingEnabled`,`searchEnabled`,`knowledgeEnabled`,`webSearched`,`uid`,`chatSessionId`,`status`,`references`,`knowledgeReferences`,`fileList`,`shareCreate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
        statement.bindLong(1, entity.type.toLong())
        statement.bindLong(2, entity.parentId.toLong())
        statement.bindLong(3, entity.messageId.toLong())
        if (entity.content == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.content)
        }
        if (entity.thinkingContent == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.thinkingContent)
        }
        statement.bindLong(6, entity.thinkingSeconds.toLong())
        val _tmp: Int = if (entity.isSelf) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.time)
        val _tmp_1: Int = if (entity.isThinkingEnabled) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isSearchEnabled) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isKnowledgeEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isWebSearched) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        if (entity.uid == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, entity.uid)
        }
        if (entity.chatSessionId == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, entity.chatSessionId)
        }
        if (entity.status == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, entity.status)
        }
        val _tmp_5: String? = RoomListConverters.fromReferencesList(entity.references)
        if (_tmp_5 == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmp_5)
        }
        val _tmp_6: String? = RoomListConverters.fromKnowledgeReferencesList(entity.knowledgeReferences)
        if (_tmp_6 == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmp_6)
        }
        val _tmp_7: String? = RoomListConverters.fromChatFileItemList(entity.fileList)
        if (_tmp_7 == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmp_7)
        }
        val _tmp_8: Int = if (entity.isShareCreate) 1 else 0
        statement.bindLong(19, _tmp_8.toLong())
      }
    }
    // Binds only one placeholder, the entity's messageId, to the WHERE clause.
    this.__deletionAdapterOfChatDataDetail = object : EntityDeletionOrUpdateAdapter<ChatDataDetail>(__db) {
      override fun createQuery(): String = "DELETE FROM `chatDetail` WHERE `messageId` = ?"

      override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
        statement.bindLong(1, entity.messageId.toLong())
      }
    }
    // Placeholders 1 to 19 carry the new column values, and placeholder 20 is the messageId in the
    // WHERE clause.
    this.__updateAdapterOfChatDataDetail = object : EntityDeletionOrUpdateAdapter<ChatDataDetail>(__db) {
      override fun createQuery(): String =
          "UPDATE OR ABORT `chatDetail` SET `type` = ?,`parentId` = ?,`messageId` = ?,`content` = ?,`thinkingContent` = ?,`thinkingSeconds` = ?,`isSelf` = ?,`time` = ?,`thinkingEnabled` = ?,`searchEnabled` = ?,`knowledgeEnabled` = ?,`webSearched` = ?,`uid` = ?,`chatSessionId` = ?,`status` = ?,`references` = ?,`knowledgeReferences` = ?,`fileList` = ?,`shareCreate` = ? WHERE `messageId` = ?"

      override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
        statement.bindLong(1, entity.type.toLong())
        statement.bindLong(2, entity.parentId.toLong())
        statement.bindLong(3, entity.messageId.toLong())
        if (entity.content == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, entity.content)
        }
        if (entity.thinkingContent == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.thinkingContent)
        }
        statement.bindLong(6, entity.thinkingSeconds.toLong())
        val _tmp: Int = if (entity.isSelf) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.time)
        val _tmp_1: Int = if (entity.isThinkingEnabled) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isSearchEnabled) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isKnowledgeEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isWebSearched) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        if (entity.uid == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, entity.uid)
        }
        if (entity.chatSessionId == null) {
          statement.bindNull(14)
        } else {
          statement.bindString(14, entity.chatSessionId)
        }
        if (entity.status == null) {
          statement.bindNull(15)
        } else {
          statement.bindString(15, entity.status)
        }
        val _tmp_5: String? = RoomListConverters.fromReferencesList(entity.references)
        if (_tmp_5 == null) {
          statement.bindNull(16)
        } else {
          statement.bindString(16, _tmp_5)
        }
        val _tmp_6: String? = RoomListConverters.fromKnowledgeReferencesList(entity.knowledgeReferences)
        if (_tmp_6 == null) {
          statement.bindNull(17)
        } else {
          statement.bindString(17, _tmp_6)
        }
        val _tmp_7: String? = RoomListConverters.fromChatFileItemList(entity.fileList)
        if (_tmp_7 == null) {
          statement.bindNull(18)
        } else {
          statement.bindString(18, _tmp_7)
        }
        val _tmp_8: Int = if (entity.isShareCreate) 1 else 0
        statement.bindLong(19, _tmp_8.toLong())
        // messageId is bound twice, at 3 as the new value and at 20 as the key. Both come from the
        // same field, so this update never moves a row to a different messageId.
        statement.bindLong(20, entity.messageId.toLong())
      }
    }
    // Both inner adapters bind the same nineteen values as the others. The update half also binds
    // messageId a second time, as its WHERE key.
    this.__upsertionAdapterOfChatDataDetail = EntityUpsertionAdapter<ChatDataDetail>(
        object : EntityInsertionAdapter<ChatDataDetail>(__db) {
          // There is no conflict clause here, so SQLite's default abort raises the constraint
          // error that the upsertion adapter catches before switching to the update.
          override fun createQuery(): String =
              "INSERT INTO `chatDetail` (`type`,`parentId`,`messageId`,`content`,`thinkingContent`,`thinkingSeconds`,`isSelf`,`time`,`thinkingEnabled`,`searchEnabled`,`knowledgeEnabled`,`webSearched`,`uid`,`chatSessionId`,`status`,`references`,`knowledgeReferences`,`fileList`,`shareCreate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

          override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
            statement.bindLong(1, entity.type.toLong())
            statement.bindLong(2, entity.parentId.toLong())
            statement.bindLong(3, entity.messageId.toLong())
            if (entity.content == null) {
              statement.bindNull(4)
            } else {
              statement.bindString(4, entity.content)
            }
            if (entity.thinkingContent == null) {
              statement.bindNull(5)
            } else {
              statement.bindString(5, entity.thinkingContent)
            }
            statement.bindLong(6, entity.thinkingSeconds.toLong())
            val _tmp: Int = if (entity.isSelf) 1 else 0
            statement.bindLong(7, _tmp.toLong())
            statement.bindLong(8, entity.time)
            val _tmp_1: Int = if (entity.isThinkingEnabled) 1 else 0
            statement.bindLong(9, _tmp_1.toLong())
            val _tmp_2: Int = if (entity.isSearchEnabled) 1 else 0
            statement.bindLong(10, _tmp_2.toLong())
            val _tmp_3: Int = if (entity.isKnowledgeEnabled) 1 else 0
            statement.bindLong(11, _tmp_3.toLong())
            val _tmp_4: Int = if (entity.isWebSearched) 1 else 0
            statement.bindLong(12, _tmp_4.toLong())
            if (entity.uid == null) {
              statement.bindNull(13)
            } else {
              statement.bindString(13, entity.uid)
            }
            if (entity.chatSessionId == null) {
              statement.bindNull(14)
            } else {
              statement.bindString(14, entity.chatSessionId)
            }
            if (entity.status == null) {
              statement.bindNull(15)
            } else {
              statement.bindString(15, entity.status)
            }
            val _tmp_5: String? = RoomListConverters.fromReferencesList(entity.references)
            if (_tmp_5 == null) {
              statement.bindNull(16)
            } else {
              statement.bindString(16, _tmp_5)
            }
            val _tmp_6: String? = RoomListConverters.fromKnowledgeReferencesList(entity.knowledgeReferences)
            if (_tmp_6 == null) {
              statement.bindNull(17)
            } else {
              statement.bindString(17, _tmp_6)
            }
            val _tmp_7: String? = RoomListConverters.fromChatFileItemList(entity.fileList)
            if (_tmp_7 == null) {
              statement.bindNull(18)
            } else {
              statement.bindString(18, _tmp_7)
            }
            val _tmp_8: Int = if (entity.isShareCreate) 1 else 0
            statement.bindLong(19, _tmp_8.toLong())
          }
        },
        object : EntityDeletionOrUpdateAdapter<ChatDataDetail>(__db) {
          // A plain UPDATE keyed on messageId. The upsertion adapter runs it for an entity whose
          // insert hit a unique conflict.
          override fun createQuery(): String =
              "UPDATE `chatDetail` SET `type` = ?,`parentId` = ?,`messageId` = ?,`content` = ?,`thinkingContent` = ?,`thinkingSeconds` = ?,`isSelf` = ?,`time` = ?,`thinkingEnabled` = ?,`searchEnabled` = ?,`knowledgeEnabled` = ?,`webSearched` = ?,`uid` = ?,`chatSessionId` = ?,`status` = ?,`references` = ?,`knowledgeReferences` = ?,`fileList` = ?,`shareCreate` = ? WHERE `messageId` = ?"

          override fun bind(statement: SupportSQLiteStatement, entity: ChatDataDetail) {
            statement.bindLong(1, entity.type.toLong())
            statement.bindLong(2, entity.parentId.toLong())
            statement.bindLong(3, entity.messageId.toLong())
            if (entity.content == null) {
              statement.bindNull(4)
            } else {
              statement.bindString(4, entity.content)
            }
            if (entity.thinkingContent == null) {
              statement.bindNull(5)
            } else {
              statement.bindString(5, entity.thinkingContent)
            }
            statement.bindLong(6, entity.thinkingSeconds.toLong())
            val _tmp: Int = if (entity.isSelf) 1 else 0
            statement.bindLong(7, _tmp.toLong())
            statement.bindLong(8, entity.time)
            val _tmp_1: Int = if (entity.isThinkingEnabled) 1 else 0
            statement.bindLong(9, _tmp_1.toLong())
            val _tmp_2: Int = if (entity.isSearchEnabled) 1 else 0
            statement.bindLong(10, _tmp_2.toLong())
            val _tmp_3: Int = if (entity.isKnowledgeEnabled) 1 else 0
            statement.bindLong(11, _tmp_3.toLong())
            val _tmp_4: Int = if (entity.isWebSearched) 1 else 0
            statement.bindLong(12, _tmp_4.toLong())
            if (entity.uid == null) {
              statement.bindNull(13)
            } else {
              statement.bindString(13, entity.uid)
            }
            if (entity.chatSessionId == null) {
              statement.bindNull(14)
            } else {
              statement.bindString(14, entity.chatSessionId)
            }
            if (entity.status == null) {
              statement.bindNull(15)
            } else {
              statement.bindString(15, entity.status)
            }
            val _tmp_5: String? = RoomListConverters.fromReferencesList(entity.references)
            if (_tmp_5 == null) {
              statement.bindNull(16)
            } else {
              statement.bindString(16, _tmp_5)
            }
            val _tmp_6: String? = RoomListConverters.fromKnowledgeReferencesList(entity.knowledgeReferences)
            if (_tmp_6 == null) {
              statement.bindNull(17)
            } else {
              statement.bindString(17, _tmp_6)
            }
            val _tmp_7: String? = RoomListConverters.fromChatFileItemList(entity.fileList)
            if (_tmp_7 == null) {
              statement.bindNull(18)
            } else {
              statement.bindString(18, _tmp_7)
            }
            val _tmp_8: Int = if (entity.isShareCreate) 1 else 0
            statement.bindLong(19, _tmp_8.toLong())
            statement.bindLong(20, entity.messageId.toLong())
          }
        }
    )
  }

  /**
   * Runs at once on the caller's thread. The assertion throws if called from inside a suspending
   * Room transaction. setTransactionSuccessful is reached only when the insert returns, so
   * endTransaction commits on success and rolls back on any exception.
   */
  override fun insert(chatDataDetail: ChatDataDetail) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // A conflicting row makes this throw. The exception reaches the caller after the rollback in
      // finally.
      __insertionAdapterOfChatDataDetail.insert(chatDataDetail)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Nothing touches the database until the Completable is subscribed, and the work runs on
   * whatever scheduler the subscriber uses. All entities go into one transaction, so an exception
   * on any one rolls back the whole list. An empty list commits an empty transaction.
   */
  override fun insertAll(entities: List<ChatDataDetail>): Completable = Completable.fromCallable(object : Callable<Any?> {
    override fun call(): Any? {
      __db.beginTransaction()
      try {
        // Uses the OR REPLACE adapter. If two entities conflict with each other, the one later in
        // the list replaces the earlier one.
        __insertionAdapterOfChatDataDetail_1.insert(entities)
        __db.setTransactionSuccessful()
        // The Completable ignores the callable's return value, so null only marks completion. An
        // exception thrown above becomes the Completable's error instead.
        return null
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Runs at once on the caller's thread, like insert. An entity whose messageId matches no row
   * deletes nothing and raises no error.
   */
  override fun delete(chatDataDetail: ChatDataDetail) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // handle returns the number of rows affected, which this method discards.
      __deletionAdapterOfChatDataDetail.handle(chatDataDetail)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Runs at once on the caller's thread. If no row has the entity's messageId, nothing changes and
   * no error is raised. A constraint conflict throws and rolls back.
   */
  override fun update(chatDataDetail: ChatDataDetail) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      __updateAdapterOfChatDataDetail.handle(chatDataDetail)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * The upsert runs when the Completable is subscribed, inside its own transaction. An insert
   * failure that is not a unique-constraint conflict propagates and rolls back.
   */
  override fun upsert(chatDataDetail: ChatDataDetail): Completable = Completable.fromCallable(object : Callable<Any?> {
    override fun call(): Any? {
      __db.beginTransaction()
      try {
        __upsertionAdapterOfChatDataDetail.upsert(chatDataDetail)
        __db.setTransactionSuccessful()
        return null
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Each entity is inserted or updated in list order within one transaction. An exception on one
   * entity rolls back the changes made for the ones before it.
   */
  override fun upsertList(entities: List<ChatDataDetail>): Completable = Completable.fromCallable(object : Callable<Any?> {
    override fun call(): Any? {
      __db.beginTransaction()
      try {
        __upsertionAdapterOfChatDataDetail.upsert(entities)
        __db.setTransactionSuccessful()
        return null
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Has no WHERE or ORDER BY, so it returns every row in whatever order SQLite yields. An empty
   * table gives an empty list.
   */
  override fun getChatAnswerDatas(): Single<List<ChatDataDetail>> {
    val _sql: String = "SELECT * FROM chatDetail"
    // The query has no arguments, hence 0. The statement is kept by the callable and released in
    // finalize, so subscribing again reruns the same query.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val __callable: Callable<List<ChatDataDetail>> = object : Callable<List<ChatDataDetail>> {
      override fun call(): List<ChatDataDetail> {
        // Runs on the subscribing thread. The null argument means no cancellation signal is passed
        // to the query.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
          // throws if any column is absent, which fails the whole read rather than skipping that
          // field.
          val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
          val _cursorIndexOfParentId: Int = getColumnIndexOrThrow(_cursor, "parentId")
          val _cursorIndexOfMessageId: Int = getColumnIndexOrThrow(_cursor, "messageId")
          val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_cursor, "content")
          val _cursorIndexOfThinkingContent: Int = getColumnIndexOrThrow(_cursor, "thinkingContent")
          val _cursorIndexOfThinkingSeconds: Int = getColumnIndexOrThrow(_cursor, "thinkingSeconds")
          val _cursorIndexOfIsSelf: Int = getColumnIndexOrThrow(_cursor, "isSelf")
          val _cursorIndexOfTime: Int = getColumnIndexOrThrow(_cursor, "time")
          // The stored column is named thinkingEnabled, while the entity's property and setter use
          // isThinkingEnabled and setThinkingEnabled. The next three flags follow the same split.
          val _cursorIndexOfIsThinkingEnabled: Int = getColumnIndexOrThrow(_cursor, "thinkingEnabled")
          val _cursorIndexOfIsSearchEnabled: Int = getColumnIndexOrThrow(_cursor, "searchEnabled")
          val _cursorIndexOfIsKnowledgeEnabled: Int = getColumnIndexOrThrow(_cursor, "knowledgeEnabled")
          val _cursorIndexOfIsWebSearched: Int = getColumnIndexOrThrow(_cursor, "webSearched")
          val _cursorIndexOfUid: Int = getColumnIndexOrThrow(_cursor, "uid")
          val _cursorIndexOfChatSessionId: Int = getColumnIndexOrThrow(_cursor, "chatSessionId")
          val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_cursor, "status")
          val _cursorIndexOfReferences: Int = getColumnIndexOrThrow(_cursor, "references")
          val _cursorIndexOfKnowledgeReferences: Int = getColumnIndexOrThrow(_cursor, "knowledgeReferences")
          val _cursorIndexOfFileList: Int = getColumnIndexOrThrow(_cursor, "fileList")
          val _cursorIndexOfIsShareCreate: Int = getColumnIndexOrThrow(_cursor, "shareCreate")
          // Pre-sized to the row count so the list does not grow while rows are added.
          val _result: MutableList<ChatDataDetail> = ArrayList<ChatDataDetail>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            // Each row gets a fresh entity from the no-argument constructor, and every field is
            // then set from the cursor.
            val _item: ChatDataDetail = ChatDataDetail()
            val _tmpType: Int
            // type is read as a plain int with no null check, so a NULL in this column is read as
            // 0 by the cursor.
            _tmpType = _cursor.getInt(_cursorIndexOfType)
            _item.setType(_tmpType)
            val _tmpParentId: Int
            _tmpParentId = _cursor.getInt(_cursorIndexOfParentId)
            _item.setParentId(_tmpParentId)
            val _tmpMessageId: Int
            _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId)
            _item.setMessageId(_tmpMessageId)
            val _tmpContent: String?
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent)
            }
            _item.setContent(_tmpContent)
            val _tmpThinkingContent: String?
            if (_cursor.isNull(_cursorIndexOfThinkingContent)) {
              _tmpThinkingContent = null
            } else {
              _tmpThinkingContent = _cursor.getString(_cursorIndexOfThinkingContent)
            }
            _item.setThinkingContent(_tmpThinkingContent)
            val _tmpThinkingSeconds: Int
            _tmpThinkingSeconds = _cursor.getInt(_cursorIndexOfThinkingSeconds)
            _item.setThinkingSeconds(_tmpThinkingSeconds)
            val _tmpIsSelf: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsSelf)
            // Any nonzero value reads as true. A stored 1 gives true and 0 gives false, undoing
            // the 1/0 written by the bind methods.
            _tmpIsSelf = _tmp != 0
            _item.setSelf(_tmpIsSelf)
            val _tmpTime: Long
            _tmpTime = _cursor.getLong(_cursorIndexOfTime)
            _item.setTime(_tmpTime)
            val _tmpIsThinkingEnabled: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsThinkingEnabled)
            _tmpIsThinkingEnabled = _tmp_1 != 0
            _item.setThinkingEnabled(_tmpIsThinkingEnabled)
            val _tmpIsSearchEnabled: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsSearchEnabled)
            _tmpIsSearchEnabled = _tmp_2 != 0
            _item.setSearchEnabled(_tmpIsSearchEnabled)
            val _tmpIsKnowledgeEnabled: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsKnowledgeEnabled)
            _tmpIsKnowledgeEnabled = _tmp_3 != 0
            _item.setKnowledgeEnabled(_tmpIsKnowledgeEnabled)
            val _tmpIsWebSearched: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsWebSearched)
            _tmpIsWebSearched = _tmp_4 != 0
            _item.setWebSearched(_tmpIsWebSearched)
            val _tmpUid: String?
            if (_cursor.isNull(_cursorIndexOfUid)) {
              _tmpUid = null
            } else {
              _tmpUid = _cursor.getString(_cursorIndexOfUid)
            }
            _item.setUid(_tmpUid)
            val _tmpChatSessionId: String?
            if (_cursor.isNull(_cursorIndexOfChatSessionId)) {
              _tmpChatSessionId = null
            } else {
              _tmpChatSessionId = _cursor.getString(_cursorIndexOfChatSessionId)
            }
            _item.setChatSessionId(_tmpChatSessionId)
            val _tmpStatus: String?
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus)
            }
            _item.setStatus(_tmpStatus)
            val _tmpReferences: String?
            if (_cursor.isNull(_cursorIndexOfReferences)) {
              _tmpReferences = null
            } else {
              _tmpReferences = _cursor.getString(_cursorIndexOfReferences)
            }
            // The converter receives the raw string, which may be null, and returns the list that
            // setReferences stores.
            _item.setReferences(RoomListConverters.toReferencesList(_tmpReferences))
            val _tmpKnowledgeReferences: String?
            if (_cursor.isNull(_cursorIndexOfKnowledgeReferences)) {
              _tmpKnowledgeReferences = null
            } else {
              _tmpKnowledgeReferences = _cursor.getString(_cursorIndexOfKnowledgeReferences)
            }
            // The knowledge-reference string is turned back into a list by its own converter,
            // matching the one used when binding.
            _item.setKnowledgeReferences(RoomListConverters.toKnowledgeReferencesList(_tmpKnowledgeReferences))
            val _tmpFileList: String?
            if (_cursor.isNull(_cursorIndexOfFileList)) {
              _tmpFileList = null
            } else {
              _tmpFileList = _cursor.getString(_cursorIndexOfFileList)
            }
            // The file-list string is turned back into a list by its own converter, matching the
            // one used when binding.
            _item.setFileList(RoomListConverters.toChatFileItemList(_tmpFileList))
            val _tmpIsShareCreate: Boolean
            val _tmp_5: Int
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsShareCreate)
            _tmpIsShareCreate = _tmp_5 != 0
            _item.setShareCreate(_tmpIsShareCreate)
            _result.add(_item)
          }
          return _result
        } finally {
          // The cursor is closed in finally, so it is released even when a converter or getter
          // throws partway through the rows.
          _cursor.close()
        }
      }

      protected fun finalize() {
        _statement.release()
      }
    }
    // RxRoom wraps the callable in a Single. Each subscription runs call once, and any exception
    // it throws is delivered as the Single's error.
    return RxRoom.createSingle(__callable)
  }
}

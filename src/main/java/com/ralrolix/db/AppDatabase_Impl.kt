/*
 * Backs AppDatabase with a Room database holding two tables, sessions and chatDetail.
 * createOpenHelper builds a RoomOpenHelper delegate that creates, drops, opens and validates those
 * tables, then passes it to the SQLite helper factory from the configuration.
 * createInvalidationTracker names the same two tables, so writes to them notify observers. The DAO
 * accessors lazily build one SessionDao_Impl and one ChatAnswerDao_Impl per database instance,
 * each given this database. clearAllTables empties both tables in one transaction and then
 * checkpoints and vacuums the file.
 */
package com.ralrolix.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.RoomOpenHelper.ValidationResult
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.ralrolix.db.dao.ChatAnswerDao
import com.ralrolix.db.dao.ChatAnswerDao_Impl
import com.ralrolix.db.dao.SessionDao
import com.ralrolix.db.dao.SessionDao_Impl
import java.util.Arrays
import java.util.Collections

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Cached DAO instance. It is volatile so the unlocked read in sessionDao sees an instance that
   * was fully built under the lock.
   */
  @JvmField
  @Volatile
  var _sessionDao: SessionDao_Impl? = null

  @JvmField
  @Volatile
  var _chatAnswerDao: ChatAnswerDao_Impl? = null

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // RoomOpenHelper compares the identity hash stored in the file with the strings passed after
    // this delegate. On a mismatch it runs migrations, or dropAllTables followed by
    // createAllTables, and then checks the resulting tables with onValidateSchema.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(AppDatabaseVersion.VERSION) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // The composite primary key (uid, chatSessionId) means a row is unique only by both values
        // together, so the same chatSessionId may appear under different uids.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`uid` TEXT NOT NULL, `chatSessionId` TEXT NOT NULL, `title` TEXT, `currentMessageId` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `roleId` TEXT, `prologue` TEXT, `avatarImageUrl` TEXT, `backgroundImageUrl` TEXT, `isSelect` INTEGER NOT NULL, `knowledgeId` TEXT, PRIMARY KEY(`uid`, `chatSessionId`))")
        // messageId alone is the primary key. uid and chatSessionId here are nullable plain
        // columns with no foreign key to sessions, so removing a session row leaves its chatDetail
        // rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `chatDetail` (`type` INTEGER NOT NULL, `parentId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `content` TEXT, `thinkingContent` TEXT, `thinkingSeconds` INTEGER NOT NULL, `isSelf` INTEGER NOT NULL, `time` INTEGER NOT NULL, `thinkingEnabled` INTEGER NOT NULL, `searchEnabled` INTEGER NOT NULL, `knowledgeEnabled` INTEGER NOT NULL, `webSearched` INTEGER NOT NULL, `uid` TEXT, `chatSessionId` TEXT, `status` TEXT, `references` TEXT, `knowledgeReferences` TEXT, `fileList` TEXT, `shareCreate` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The hash written here must equal the identity strings given to RoomOpenHelper below;
        // otherwise the next open treats the schema as changed.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '85fd245217969ed891844fe27bd8f9eb')")
      }

      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `sessions`")
        db.execSQL("DROP TABLE IF EXISTS `chatDetail`")
        // Callbacks run only after both tables are dropped, so they see the emptied database after
        // destructive migration.
        if (mCallbacks != null) {
          for (_i in mCallbacks!!.indices) {
            mCallbacks!![_i].onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        if (mCallbacks != null) {
          for (_i in mCallbacks!!.indices) {
            mCallbacks!![_i].onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // mDatabase is set before the invalidation tracker and user callbacks run, so both can use
        // this open connection.
        mDatabase = db
        internalInitInvalidationTracker(db)
        if (mCallbacks != null) {
          for (_i in mCallbacks!!.indices) {
            mCallbacks!![_i].onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Removes FTS sync triggers before any migration step runs against the database.
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. The first mismatch returns a failing result carrying both descriptions.
      // Column arguments are name, type, notNull, primary key position (0 means not in the key),
      // and default value.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): ValidationResult {
        val _columnsSessions: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(12)
        // Key positions 1 and 2 must follow the PRIMARY KEY(uid, chatSessionId) order in
        // createAllTables; swapping them makes validation fail against a freshly created table.
        _columnsSessions.put("uid", Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("chatSessionId", Column("chatSessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("title", Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("currentMessageId", Column("currentMessageId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("createTime", Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("updateTime", Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("roleId", Column("roleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("prologue", Column("prologue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("avatarImageUrl", Column("avatarImageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("backgroundImageUrl", Column("backgroundImageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("isSelect", Column("isSelect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("knowledgeId", Column("knowledgeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesSessions: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = TableInfo.read(db, "sessions")
        // A mismatch in columns, foreign keys or indices ends validation here, before chatDetail
        // is checked. An example is a column added to the entity without a matching migration.
        if (!_infoSessions.equals(_existingSessions)) {
          return ValidationResult(false, "sessions(com.ralrolix.model.SessionData).\n"
              + " Expected:\n" + _infoSessions + "\n"
              + " Found:\n" + _existingSessions)
        }
        val _columnsChatDetail: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(19)
        _columnsChatDetail.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("parentId", Column("parentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 1 marks messageId as the sole primary key column, matching PRIMARY
        // KEY(`messageId`).
        _columnsChatDetail.put("messageId", Column("messageId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("content", Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("thinkingContent", Column("thinkingContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("thinkingSeconds", Column("thinkingSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("isSelf", Column("isSelf", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("time", Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("thinkingEnabled", Column("thinkingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("searchEnabled", Column("searchEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("knowledgeEnabled", Column("knowledgeEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("webSearched", Column("webSearched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("uid", Column("uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("chatSessionId", Column("chatSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("status", Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("references", Column("references", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("knowledgeReferences", Column("knowledgeReferences", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("fileList", Column("fileList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatDetail.put("shareCreate", Column("shareCreate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatDetail: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesChatDetail: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoChatDetail: TableInfo = TableInfo("chatDetail", _columnsChatDetail,
            _foreignKeysChatDetail, _indicesChatDetail)
        val _existingChatDetail: TableInfo = TableInfo.read(db, "chatDetail")
        if (!_infoChatDetail.equals(_existingChatDetail)) {
          return ValidationResult(false, "chatDetail(com.ralrolix.model.ChatDataDetail).\n"
              + " Expected:\n" + _infoChatDetail + "\n"
              + " Found:\n" + _existingChatDetail)
        }
        // Reached only when both tables match their expected shape.
        return ValidationResult(true, null)
      }
    }, "85fd245217969ed891844fe27bd8f9eb", "85fd245217969ed891844fe27bd8f9eb")
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build()
    // The helper implementation comes from the configuration's factory, not from this class.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Only these two tables are observed. The shadow-table and view maps are empty, so no FTS or
    // view names are translated.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "chatDetail")
  }

  public override fun clearAllTables() {
    // Blocking DELETE and VACUUM work is refused on the main thread.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("DELETE FROM `sessions`")
      _db.execSQL("DELETE FROM `chatDetail`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // After the transaction ends, a full WAL checkpoint writes pending pages into the main file.
      // VACUUM cannot run inside a transaction, so if a caller holds an outer transaction, the
      // vacuum is skipped and the file is not shrunk.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Both DAOs are registered with empty lists, meaning neither requires a type converter.
   */
  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(SessionDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ChatAnswerDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  /**
   * An empty set means no AutoMigrationSpec classes must be supplied when building the database.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Arrays.asList() gives a fixed-size empty list, so no automatic migrations exist. Schema
    // version changes rely on Migration objects or fallback settings from the builder
    // configuration.
    val _autoMigrations: MutableList<Migration> = Arrays.asList()
    return _autoMigrations
  }

  /**
   * Double-checked locking: the fast path returns the cached volatile field without locking. The
   * second null check under the lock stops two racing threads from each creating a
   * SessionDao_Impl.
   */
  public override fun sessionDao(): SessionDao {
    if (_sessionDao != null) {
      return _sessionDao!!
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = SessionDao_Impl(this)
        }
        return _sessionDao!!
      }
    }
  }

  /**
   * Same pattern as sessionDao, with its own field but the same lock on this, so first calls to
   * either accessor briefly serialize against each other.
   */
  public override fun chatAnswerDao(): ChatAnswerDao {
    if (_chatAnswerDao != null) {
      return _chatAnswerDao!!
    } else {
      synchronized(this) {
        if(_chatAnswerDao == null) {
          _chatAnswerDao = ChatAnswerDao_Impl(this)
        }
        return _chatAnswerDao!!
      }
    }
  }
}

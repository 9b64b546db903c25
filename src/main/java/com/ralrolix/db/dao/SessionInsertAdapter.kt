/*
 * Turns a SessionData into one INSERT OR ABORT of all twelve sessions columns, used by
 * SessionDao_Impl.insert. bind fills parameters 1 to 12 in the same order as the column list, so
 * adding or moving a column means changing the SQL and the indices together. With OR ABORT, a
 * constraint conflict aborts the statement and throws instead of replacing the existing row.
 */
package com.ralrolix.db.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.ralrolix.model.SessionData

internal class SessionInsertAdapter(
  database: RoomDatabase,
) : EntityInsertionAdapter<SessionData>(database) {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sessions` (`uid`,`chatSessionId`,`title`,`currentMessageId`,`createTime`,`updateTime`,`roleId`,`prologue`,`avatarImageUrl`,`backgroundImageUrl`,`isSelect`,`knowledgeId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SupportSQLiteStatement, entity: SessionData) {
    if (entity.getUid() == null) {
      statement.bindNull(1)
    } else {
      statement.bindString(1, entity.getUid())
    }
    if (entity.getChatSessionId() == null) {
      statement.bindNull(2)
    } else {
      statement.bindString(2, entity.getChatSessionId())
    }
    if (entity.getTitle() == null) {
      statement.bindNull(3)
    } else {
      statement.bindString(3, entity.getTitle())
    }
    // The Int message id is widened to Long because bindLong is the only integer binder;
    // parameters 4 to 6 are therefore never NULL.
    statement.bindLong(4, entity.getCurrentMessageId().toLong())
    statement.bindLong(5, entity.getCreateTime())
    statement.bindLong(6, entity.getUpdateTime())
    if (entity.getRoleId() == null) {
      statement.bindNull(7)
    } else {
      statement.bindString(7, entity.getRoleId())
    }
    if (entity.getPrologue() == null) {
      statement.bindNull(8)
    } else {
      statement.bindString(8, entity.getPrologue())
    }
    if (entity.getAvatarImageUrl() == null) {
      statement.bindNull(9)
    } else {
      statement.bindString(9, entity.getAvatarImageUrl())
    }
    if (entity.getBackgroundImageUrl() == null) {
      statement.bindNull(10)
    } else {
      statement.bindString(10, entity.getBackgroundImageUrl())
    }
    // The Boolean is stored as 1 or 0, which SessionDao_Impl.getSessions turns back into a Boolean
    // with != 0.
    val _tmp: Int = if (entity.isSelect()) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    if (entity.getKnowledgeId() == null) {
      statement.bindNull(12)
    } else {
      statement.bindString(12, entity.getKnowledgeId())
    }
  }
}

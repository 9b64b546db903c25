/*
 * Writes every column of a SessionData over the row whose uid and chatSessionId equal the
 * entity's, as the fallback half of the upsertion adapter in SessionDao_Impl. bind fills the
 * twelve SET values in column order, then binds uid and chatSessionId again as 13 and 14 for the
 * WHERE clause. Because both come from the same entity, the SET for those two columns rewrites
 * them with the values they already hold, so this update cannot move a row to a new key.
 */
package com.ralrolix.db.dao

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.ralrolix.model.SessionData

internal class SessionUpdateAdapter(
  database: RoomDatabase,
) : EntityDeletionOrUpdateAdapter<SessionData>(database) {
  protected override fun createQuery(): String =
      "UPDATE `sessions` SET `uid` = ?,`chatSessionId` = ?,`title` = ?,`currentMessageId` = ?,`createTime` = ?,`updateTime` = ?,`roleId` = ?,`prologue` = ?,`avatarImageUrl` = ?,`backgroundImageUrl` = ?,`isSelect` = ?,`knowledgeId` = ? WHERE `uid` = ? AND `chatSessionId` = ?"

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
    val _tmp: Int = if (entity.isSelect()) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    if (entity.getKnowledgeId() == null) {
      statement.bindNull(12)
    } else {
      statement.bindString(12, entity.getKnowledgeId())
    }
    // If uid or chatSessionId is null, the WHERE compares with NULL, matches no row, and the
    // update changes nothing.
    if (entity.getUid() == null) {
      statement.bindNull(13)
    } else {
      statement.bindString(13, entity.getUid())
    }
    if (entity.getChatSessionId() == null) {
      statement.bindNull(14)
    } else {
      statement.bindString(14, entity.getChatSessionId())
    }
  }
}

/*
 * Binds an entity's uid and chatSessionId as parameters 1 and 2 of a DELETE, so rows are removed
 * by that pair of values; a null in either binds NULL, which matches no row.
 */
package com.ralrolix.db.dao

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.ralrolix.model.SessionData

internal class SessionDeleteAdapter(
  database: RoomDatabase,
) : EntityDeletionOrUpdateAdapter<SessionData>(database) {
  protected override fun createQuery(): String =
      "DELETE FROM `sessions` WHERE `uid` = ? AND `chatSessionId` = ?"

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
  }
}

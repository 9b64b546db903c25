/*
 * Room data-access interface for SessionData rows. It returns a LiveData list for one user id, and
 * it inserts, upserts and deletes rows. Every method except getSessions runs synchronously on the
 * calling thread.
 */
package com.ralrolix.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Upsert;

import com.ralrolix.model.SessionData;

import java.util.List;

@Dao
public interface SessionDao {
    @Query("")
    LiveData<List<SessionData>> getSessions(String uid);

    @Insert
    void insert(SessionData session);

    /**
     * Declared as an upsert, so calling update on a session that is not yet stored inserts it.
     */
    @Upsert
    void update(SessionData session);

    @Upsert
    void insertAll(List<SessionData> sessions);

    @Delete
    void delete(SessionData session);
}

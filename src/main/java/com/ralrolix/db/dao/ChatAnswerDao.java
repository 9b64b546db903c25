/*
 * Room data-access interface for ChatDataDetail rows. It reads all rows as an RxJava Single, and
 * it can insert, replace, upsert, update and delete them. The Completable and Single methods do
 * their work only when subscribed, while the void methods run on the calling thread.
 */
package com.ralrolix.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;
import androidx.room.Upsert;

import com.ralrolix.model.ChatDataDetail;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

@Dao
public interface ChatAnswerDao {
    @Query("")
    Single<List<ChatDataDetail>> getChatAnswerDatas();

    /**
     * Runs synchronously on the caller's thread, and Room refuses main-thread access unless the
     * database allows it.
     */
    @Insert
    void insert(ChatDataDetail chatAnswer);

    /**
     * A row whose messageId primary key already exists is replaced instead of failing the whole
     * batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<ChatDataDetail> chatAnswers);

    @Upsert
    Completable upsert(ChatDataDetail chatDataDetail);

    @Upsert
    Completable upsertList(List<ChatDataDetail> chatDataDetails);

    @Update
    void update(ChatDataDetail chatAnswer);

    @Delete
    void delete(ChatDataDetail chatAnswer);
}

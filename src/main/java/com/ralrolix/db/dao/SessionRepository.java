/*
 * Wraps SessionDao for the rest of the app. The constructor reads the stored "uid" once and builds
 * the observable session list for that user. It then sends each write to a two-thread pool, so
 * callers never block on the database.
 */
package com.ralrolix.db.dao;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.ralrolix.db.AppDatabase;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.SessionData;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionRepository {
    public final SessionDao sessionDao;
    public final LiveData sessions;
    public final ExecutorService executor;

    public SessionRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        sessionDao = db.sessionDao();
        // The uid is read only at construction, so changing the stored "uid" later does not change
        // which user's sessions this LiveData follows.
        String uid = MmkvManager.getInstance().getString("uid");
        sessions = sessionDao.getSessions(uid);
        // With two threads, two writes submitted back to back may run at the same time, so their
        // order is not guaranteed.
        executor = Executors.newFixedThreadPool(2);
        new Gson();
    }

    /**
     * The field has the raw LiveData type, so returning it as a typed list is an unchecked
     * conversion; every call returns the same instance.
     */
    @SuppressWarnings("unchecked")
    public LiveData<List<SessionData>> getSessions() {
        return sessions;
    }

    // The writes run on executor, off the main thread, as Room requires.
    public void insert(SessionData session) {
        executor.execute(() -> sessionDao.insert(session));
    }

    public void update(SessionData session) {
        executor.execute(() -> sessionDao.update(session));
    }

    public void delete(SessionData session) {
        executor.execute(() -> sessionDao.delete(session));
    }

    public void insertAll(List<SessionData> sessions) {
        executor.execute(() -> sessionDao.insertAll(sessions));
    }
}

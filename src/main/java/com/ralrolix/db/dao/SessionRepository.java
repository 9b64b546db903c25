package com.ralrolix.db.dao;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.ralrolix.db.AppDatabase;
import com.ralrolix.manager.MmkvManager;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionRepository {
    public final SessionDao sessionDao;
    public final LiveData sessions;
    public final ExecutorService executor;

    public SessionRepository(Application application) {
        AppDatabase db = AppDatabase.getInstance(application);
        sessionDao = db.sessionDao();
        // The uid is read once, so sessions stays bound to the user present at construction. A
        // missing key gives null.
        String uid = MmkvManager.getInstance().getString("uid");
        sessions = sessionDao.getSessions(uid);
        executor = Executors.newFixedThreadPool(2);
        new Gson();
    }
}

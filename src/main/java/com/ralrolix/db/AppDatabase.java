/*
 * Builds one Room database the first time getInstance is called and hands that same instance to
 * every later caller, which reach the tables through the two DAO accessors.
 */
package com.ralrolix.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ralrolix.db.dao.ChatAnswerDao;
import com.ralrolix.db.dao.SessionDao;

/**
 * The app's Room database (tables sessions and chatDetail). Room finds the hand-written
 * AppDatabase_Impl by name.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * Volatile, so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile AppDatabase instance;

    public abstract SessionDao sessionDao();

    public abstract ChatAnswerDao chatAnswerDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton never holds on to an
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "ralrolix.db").build();
                }
            }
        }
        return instance;
    }
}

/*
 * Checks that SessionRepository writes through Room and that its LiveData list shows them for the
 * user whose uid is stored in MMKV. The test stores uid "u1", observes getSessions, then inserts,
 * updates and deletes rows, polling the observed list after each change. Every expected list is
 * newest updateTime first and never contains the u2 row.
 */
package com.ralrolix.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrolix.db.dao.SessionRepository;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.SessionData;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Sessions written through SessionRepository come back from Room for the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRepositoryTest {
    /**
     * Replaced by the observer on every emission; awaitIds reads it from the test thread after
     * idling the main looper.
     */
    private List<SessionData> latest = new ArrayList<>();

    private static SessionData session(String uid, String id, String title, long updateTime) {
        SessionData s = new SessionData();
        s.setUid(uid);
        s.setChatSessionId(id);
        s.setTitle(title);
        s.setUpdateTime(updateTime);
        return s;
    }

    /**
     * Idles the main looper so LiveData can dispatch, for at most 200 rounds of 10 ms. The ids are
     * returned even when the predicate never held, so a timeout surfaces as an assertEquals
     * mismatch.
     */
    private List<String> awaitIds(Predicate<List<SessionData>> done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.test(latest); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> ids = new ArrayList<>();
        for (SessionData s : latest) ids.add(s.getChatSessionId() + ":" + s.getTitle());
        return ids;
    }

    @Test
    public void sessionsRoundTripNewestFirstForTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        // The uid is set before the repository is built and observed.
        MmkvManager.getInstance().putString("uid", "u1");
        SessionRepository repository = new SessionRepository(app);
        repository.getSessions().observeForever(list -> latest = list);

        repository.insert(session("u1", "a", "first", 1000));
        repository.insert(session("u1", "b", "second", 2000));
        // The u2 row has the newest time, 3000, yet the list waited for holds two rows, and only
        // u1's.
        repository.insert(session("u2", "c", "someone else's", 3000));
        assertEquals(List.of("b:second", "a:first"), awaitIds(l -> l.size() == 2));

        // Raising a's time to 3000 puts it ahead of b at 2000. The wait checks the title because
        // the size stays at 2.
        repository.update(session("u1", "a", "renamed", 3000));
        assertEquals(List.of("a:renamed", "b:second"), awaitIds(l -> !l.isEmpty() && l.get(0).getTitle().equals("renamed")));

        // Only uid and id match the stored row; the test expects b to disappear even though the
        // title is null and the time is 0.
        repository.delete(session("u1", "b", null, 0));
        assertEquals(List.of("a:renamed"), awaitIds(l -> l.size() == 1));
    }
}

/*
 * Tests the storage module's executeByJs protocol. Each request is a JSON string carrying v, id
 * and op, and its single reply comes back on a UTSCallback as a JSON string with ok and either
 * result or error. open runs migrations for a scope and returns a handle, which batch, query and
 * close then use. The helpers wrap that open, a one-row insert and a query limited to 10 rows.
 */
package uts.sdk.modules.geekseekImStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImStorageTest {
    @Before
    public void setUp() {
        // Runs before each test so every executeByJs call has the application as host context.
        UTSAndroid.setHostAppContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits up to about five seconds for the reply, then requires exactly one. The reply is a JSON
     * string, parsed here.
     */
    private JSONObject execute(JSONObject request) throws Exception {
        List<Object> replies = new ArrayList<>();
        IndexKt.executeByJs(request.toString(), new UTSCallback(args -> replies.add(args[0])));
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, replies.size());
        return new JSONObject((String) replies.get(0));
    }

    /**
     * Uses the same one-table migration as PluginsStart. The key passed in gives each test its own
     * scope, and the assertion message carries the whole reply.
     */
    private String open(String scopeKey) throws Exception {
        JSONObject reply = execute(new JSONObject().put("v", 1).put("id", "open").put("op", "open")
                .put("scope", new JSONArray().put("tenant").put("user").put(scopeKey).toString())
                .put("targetVersion", 1)
                .put("migrations", new JSONArray().put(new JSONObject().put("version", 1)
                        .put("statements", new JSONArray().put("CREATE TABLE msg (id TEXT PRIMARY KEY, body TEXT)")))));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("result").getString("handle");
    }

    /**
     * INSERT OR IGNORE changes 0 rows when the id already exists. expectedChanges states how many
     * rows must change, and a mismatch comes back as CONFLICT.
     */
    private JSONObject insert(String handle, String id, int expectedChanges) throws Exception {
        return execute(new JSONObject().put("v", 1).put("id", "w-" + id).put("op", "batch").put("handle", handle)
                .put("statements", new JSONArray().put(new JSONObject()
                        .put("sql", "INSERT OR IGNORE INTO msg (id, body) VALUES (?, ?)")
                        .put("params", new JSONArray().put(id).put("hello"))
                        .put("expectedChanges", expectedChanges))));
    }

    private JSONObject query(String handle, String sql) throws Exception {
        return execute(new JSONObject().put("v", 1).put("id", "q").put("op", "query").put("handle", handle).put("maxRows", 10)
                .put("statement", new JSONObject().put("sql", sql).put("params", new JSONArray())));
    }

    @Test
    public void opensWritesReadsAndClosesAScope() throws Exception {
        assertTrue(IndexKt.isSupportedByJs());
        assertFalse(IndexKt.createRuntimeIdByJs().isEmpty());
        String handle = open("abcdefghijklmnopqrstuvwxyz");
        JSONObject written = insert(handle, "m1", 1);
        assertTrue(written.toString(), written.getBoolean("ok"));
        // commitVersion is returned as a string and is 1 after the first successful write.
        assertEquals("1", written.getJSONObject("result").getString("commitVersion"));
        JSONObject read = query(handle, "SELECT id, body FROM msg");
        assertEquals("hello", read.getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("body"));
        JSONObject closed = execute(new JSONObject().put("v", 1).put("id", "c").put("op", "close").put("handle", handle));
        assertTrue(closed.getBoolean("ok"));
        // After close the handle no longer works: a query with it fails with CLOSED.
        assertEquals("CLOSED", query(handle, "SELECT id FROM msg").getJSONObject("error").getString("code"));
    }

    @Test
    public void unexpectedChangeCountConflictsAndRollsBack() throws Exception {
        String handle = open("conflict0000000000000000000".substring(0, 26));
        insert(handle, "m1", 1);
        // Inserting m1 again changes 0 rows against the expected 1, so the batch is refused. The
        // query afterwards shows commitVersion still at 1.
        JSONObject conflict = insert(handle, "m1", 1);
        assertEquals("CONFLICT", conflict.getJSONObject("error").getString("code"));
        assertEquals("1", query(handle, "SELECT id FROM msg").getJSONObject("result").getString("commitVersion"));
    }

    @Test
    public void statementsWithSemicolonsAreRefused() throws Exception {
        String handle = open("semicolon00000000000000000");
        // Two statements joined by a semicolon in one sql string are refused with INVALID_REQUEST.
        JSONObject reply = query(handle, "SELECT id FROM msg; DELETE FROM msg");
        assertFalse(reply.getBoolean("ok"));
        assertEquals("INVALID_REQUEST", reply.getJSONObject("error").getString("code"));
    }
}

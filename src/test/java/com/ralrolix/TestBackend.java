package com.ralrolix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.ralrolix.manager.MmkvManager;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Test fixture: the replacement server, the app pointed at it, and a user logged in there as the app stores a login. */
public class TestBackend {
    /** The app's clock when the last test stopped (each test's clock starts anew). */
    private static long clockAtLastStop;
    public final BackendServer server;
    public final String token;

    public TestBackend(String user) throws Exception {
        // The app's stream client is one per process and spaces a connect 500 ms after its last
        // close: the clock runs on from the last test, as a device's clock does.
        shadowOf(Looper.getMainLooper()).idleFor(clockAtLastStop, TimeUnit.MILLISECONDS);
        MmkvManager.instance = null;
        MMKV.initialize(RuntimeEnvironment.getApplication());
        server = BackendServer.start(0);
        System.setProperty("ralrolix.server", server.origin());
        JSONObject login = post(null, "ump/user/login_by_gy", "{\"gyuid\":\"" + user + "\",\"token\":\"t\"}").getJSONObject("data");
        token = login.getString("token");
        MmkvManager.getInstance().putString("loginToken", token);
        MmkvManager.getInstance().putString("uid", login.getJSONObject("userInfo").getString("uid"));
    }

    public void stop() {
        clockAtLastStop = SystemClock.elapsedRealtime();
        server.stop();
        System.clearProperty("ralrolix.server");
    }

    /** Calls the server as the logged-in user. */
    public JSONObject post(String path, String json) throws Exception {
        return post(token, path, json);
    }

    private JSONObject post(String token, String path, String json) throws Exception {
        Request request = new Request.Builder()
                .url(server.origin() + "/ralrolix/api/" + path)
                .header("Authorization", token == null ? "" : "Bearer " + token)
                .post(RequestBody.create(json, MediaType.get("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network and streams run on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}

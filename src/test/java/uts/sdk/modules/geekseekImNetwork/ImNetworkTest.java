/*
 * Covers ImNetwork's request, WebSocket, cancellation and app-state calls. Each call takes an id,
 * an options JSON string and a listener that receives events as JSON strings. awaitEvent idles the
 * main looper until the expected number of events has arrived, then parses the last one. Loopback
 * servers, either a raw ServerSocket or a MockWebServer, answer the calls, and their origin is
 * passed as developmentOrigin next to a url on that same origin.
 */
package uts.sdk.modules.geekseekImNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImNetworkTest {
    /**
     * Polls up to 500 times with a 10 ms sleep and a main-looper idle, then asserts that exactly
     * count events arrived, so an extra event fails as well as a missing one. For example, count 2
     * returns the second event, parsed.
     */
    private static JSONObject awaitEvent(List<String> events, int count) throws Exception {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, events.size());
        return new JSONObject(events.get(count - 1));
    }

    @Test
    public void requestAgainstTheDevelopmentOriginAnswersWithTheResponse() throws Exception {
        // Port 0 and backlog 1: one connection on a free loopback port.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Reads and discards request lines up to the blank line that ends the headers.
                    // It then writes a fixed response whose Content-Length 2 matches the body ok,
                    // with Connection close.
                    while ((line = reader.readLine()) != null && !line.isEmpty()) { }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nX-Test: yes\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception ignored) { }
            });
            serverThread.start();
            String origin = "http://127.0.0.1:" + server.getLocalPort();
            List<String> events = new ArrayList<>();
            ImNetwork.request("r1", new JSONObject().put("url", origin + "/api/v4/users/me").put("developmentOrigin", origin).toString(),
                    event -> { events.add(event); return Unit.INSTANCE; });
            JSONObject event = awaitEvent(events, 1);
            assertEquals("response", event.getString("type"));
            assertEquals(200, event.getInt("statusCode"));
            assertEquals("ok", event.getString("data"));
            // The X-Test header shows that response headers come back by name under header.
            assertEquals("yes", event.getJSONObject("header").getString("X-Test"));
            // Bounds the wait for the server thread to five seconds before the socket is closed.
            serverThread.join(5000);
        }
    }

    @Test
    public void gatewayRequestWithoutSessionHeaderIsRefused() throws Exception {
        List<String> events = new ArrayList<>();
        // Only the X-GAI-Device header is given. The answer is an error event with code
        // INVALID_REQUEST.
        ImNetwork.request("r2", new JSONObject()
                .put("url", "https://gw.example.com/gai/v1/device-proxy/api/v4/users/me")
                .put("gatewayOrigin", "https://gw.example.com")
                .put("header", new JSONObject().put("X-GAI-Device", "d1")).toString(),
                event -> { events.add(event); return Unit.INSTANCE; });
        JSONObject event = awaitEvent(events, 1);
        assertEquals("error", event.getString("type"));
        assertEquals("INVALID_REQUEST", event.getString("code"));
    }

    @Test
    public void appStateReportsTheForegroundServiceAsBackgroundAllowed() throws Exception {
        List<String> events = new ArrayList<>();
        // Registration itself emits the first state event, with backgroundAllowed false, before
        // any service exists.
        ImNetwork.observeAppState("s1", RuntimeEnvironment.getApplication(), event -> { events.add(event); return Unit.INSTANCE; });
        assertFalse(awaitEvent(events, 1).getBoolean("backgroundAllowed"));
        // Creating and starting ImForegroundService and then calling refreshAppState yields a
        // second event with backgroundAllowed true.
        Robolectric.buildService(ImForegroundService.class).create().startCommand(0, 1);
        ImNetwork.refreshAppState();
        assertTrue(awaitEvent(events, 2).getBoolean("backgroundAllowed"));
        ImNetwork.unobserveAppState("s1");
    }

    @Test
    public void socketOpensEchoesAndCloses() throws Exception {
        // Counted down when the server sees either a close handshake or a failure, so the final
        // await shows that the close reached the server in some form.
        CountDownLatch serverSawClose = new CountDownLatch(1);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                // The echo: prefix tells the reply apart from the text that was sent.
                @Override public void onMessage(WebSocket webSocket, String text) { webSocket.send("echo:" + text); }
                @Override public void onClosing(WebSocket webSocket, int code, String reason) { serverSawClose.countDown(); }
                @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { serverSawClose.countDown(); }
            }));
            server.start(InetAddress.getLoopbackAddress(), 0);
            String origin = "ws://127.0.0.1:" + server.getPort();
            List<String> events = new ArrayList<>();
            ImNetwork.connect("w1", new JSONObject().put("url", origin + "/api/v4/websocket").put("developmentOrigin", origin).toString(),
                    event -> { events.add(event); return Unit.INSTANCE; });
            // The open event must arrive before anything is sent.
            assertEquals("open", awaitEvent(events, 1).getString("type"));
            ImNetwork.send("w1", "hi");
            JSONObject message = awaitEvent(events, 2);
            assertEquals("message", message.getString("type"));
            assertEquals("echo:hi", message.getString("data"));
            ImNetwork.close("w1");
            // No client event is awaited for close. Instead the latch waits up to five seconds for
            // the server to see it.
            assertTrue(serverSawClose.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void cancelledRequestDeliversNothing() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The 300 ms header delay keeps the response pending, so cancelRequest runs after the
            // server has the request but before any answer.
            server.enqueue(new MockResponse().setBody("late").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            server.start(InetAddress.getLoopbackAddress(), 0);
            String origin = "http://127.0.0.1:" + server.getPort();
            List<String> events = new ArrayList<>();
            ImNetwork.request("c1", new JSONObject().put("url", origin + "/api/v4/posts").put("developmentOrigin", origin).toString(),
                    event -> { events.add(event); return Unit.INSTANCE; });
            server.takeRequest(5, TimeUnit.SECONDS);
            ImNetwork.cancelRequest("c1");
            // About 600 ms of sleeping and idling, longer than the delay, gives a late response
            // time to arrive; none may.
            for (int i = 0; i < 60; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(events.isEmpty());
        }
    }
}

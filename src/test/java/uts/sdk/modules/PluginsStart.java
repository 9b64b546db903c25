/*
 * Calls the plug-ins' exported entry points from a Robolectric-built PandoraEntry activity and
 * prints each answer as "call -> result". Synchronous results are printed at once. Callbacks and
 * event listeners built by callback and events print when they fire. print counts every line, so
 * awaitPrinted can idle the main looper until a given number of answers has appeared. One file
 * written to the host's cache directory serves as the picked file, the upload source and the
 * shared file, so the file-picker steps must come before the upload and share calls.
 */
package uts.sdk.modules;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import kotlin.Unit;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import uts.sdk.modules.geekseekImNetwork.ImNetwork;
import uts.sdk.modules.geekseekQrscan.GeekseekQrscanViewComponent;

/**
 * The host's part for the uts plug-ins: gives the host stand-in its activity and calls each module's
 * exported functions as the host would (the *ByJs ones through UTSCallback), printing what comes back.
 * Not a test (surefire's default includes skip it); run it with
 * mvn -B -q test -Dtest=PluginsStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginsStart {
    /**
     * Incremented by every print, including prints made from callbacks, so awaitPrinted(printed +
     * n) waits for n more answers.
     */
    private int printed;

    private void print(String call, Object result) {
        printed++;
        // String results, such as the JSON text of ImNetwork events, are printed unchanged;
        // everything else, including null, goes through JSON.stringify.
        System.out.println(call + " -> " + (result instanceof String ? result : JSON.stringify(result)));
    }

    private UTSCallback callback(String call) {
        // Only the first argument the plug-in passes back is printed, or null when it calls back
        // with none; returning Unit.INSTANCE satisfies the Kotlin function type.
        return new UTSCallback(args -> { print(call, args.length > 0 ? args[0] : null); return Unit.INSTANCE; });
    }

    private kotlin.jvm.functions.Function1<String, Unit> events(String call) {
        // ImNetwork reports each event as one String. Every event for the same id prints under the
        // same label, so one listener can print several lines.
        return event -> { print(call, event); return Unit.INSTANCE; };
    }

    /** Runs the host's main looper until `count` answers have been printed (callbacks arrive on it). */
    private void awaitPrinted(int count) throws InterruptedException {
        // Stops once printed reaches count or after 500 rounds of 10 ms, about five seconds. For
        // example, with printed at 3, awaitPrinted(4) returns as soon as one more answer has
        // printed.
        for (int i = 0; i < 500 && printed < count; i++) {
            // Idling runs the tasks already posted to the main looper. The sleep then gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume before any plug-in call.
        // shadowOf(host) later shows the picker intents it starts.
        PandoraEntry host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // One empty options object is shared by every call below that takes options.
        UTSJSONObject none = new UTSJSONObject();

        // Callback-style answers print whenever each plug-in invokes its callback, possibly during
        // a later looper idle, so the printed order need not follow the call order.
        uts.sdk.modules.geekseekAppleIap.IndexKt.getProductsByJs(none, callback("geekseekAppleIap.getProducts"));
        uts.sdk.modules.geekseekAppleIap.IndexKt.purchaseByJs(none, callback("geekseekAppleIap.purchase"));
        uts.sdk.modules.geekseekAppleIap.IndexKt.finishTransactionByJs(none, callback("geekseekAppleIap.finishTransaction"));
        uts.sdk.modules.geekseekAppleIap.IndexKt.getUnfinishedTransactionsByJs(callback("geekseekAppleIap.getUnfinishedTransactions"));
        uts.sdk.modules.geekseekAppleIap.IndexKt.syncUnfinishedTransactionsByJs(callback("geekseekAppleIap.syncUnfinishedTransactions"));
        uts.sdk.modules.geekseekPermission.IndexKt.requestPermissionByJs(none, callback("geekseekPermission.requestPermission"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.installUniMPByJs(none, callback("geekseekUnimpHostAdapter.installUniMP"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.openUniMPByJs(none, callback("geekseekUnimpHostAdapter.openUniMP"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.getUniMPVersionByJs("__UNI__demo", callback("geekseekUnimpHostAdapter.getUniMPVersion"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.sendUniMPEventByJs("__UNI__demo", "ping", none, callback("geekseekUnimpHostAdapter.sendUniMPEvent"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.onUniMPEventReceiveByJs(callback("geekseekUnimpHostAdapter.onUniMPEventReceive"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.hideUniMPByJs("__UNI__demo", callback("geekseekUnimpHostAdapter.hideUniMP"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.showUniMPByJs("__UNI__demo", callback("geekseekUnimpHostAdapter.showUniMP"));
        uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.closeUniMPByJs("__UNI__demo", callback("geekseekUnimpHostAdapter.closeUniMP"));
        // supportsCurrentCloseUniMPByJs returns its value instead of using a callback, so it is
        // printed directly.
        print("geekseekUnimpHostAdapter.supportsCurrentCloseUniMP", uts.sdk.modules.geekseekUnimpHostAdapter.IndexKt.supportsCurrentCloseUniMPByJs());

        print("geekseekImStorage.isSupported", uts.sdk.modules.geekseekImStorage.IndexKt.isSupportedByJs());
        print("geekseekImStorage.createRuntimeId", uts.sdk.modules.geekseekImStorage.IndexKt.createRuntimeIdByJs());
        // A JSON array string of three parts whose last part is a 26-letter key, the same key
        // ImStorageTest opens with.
        String scope = new JSONArray().put("tenant").put("user").put("abcdefghijklmnopqrstuvwxyz").toString();
        // Carries v 1, an id, the op and the scope, plus one migration to targetVersion 1 that
        // creates the msg table. The reply comes through the callback, hence the wait that
        // follows.
        uts.sdk.modules.geekseekImStorage.IndexKt.executeByJs(new JSONObject().put("v", 1).put("id", "open-1").put("op", "open")
                .put("scope", scope).put("targetVersion", 1)
                .put("migrations", new JSONArray().put(new JSONObject().put("version", 1)
                        .put("statements", new JSONArray().put("CREATE TABLE msg (id TEXT PRIMARY KEY, body TEXT)")))).toString(),
                callback("geekseekImStorage.execute(open)"));
        // Waits for one more answer, the open reply, before moving on.
        awaitPrinted(printed + 1);

        // Written before the picker runs so the Uri handed back names a real file. The same file
        // is later uploaded and shared.
        File picked = new File(host.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) { out.write("picked file".getBytes(StandardCharsets.UTF_8)); }
        uts.sdk.modules.geekseekFilepicker.IndexKt.chooseFileByJs(none, callback("geekseekFilepicker.chooseFile"));
        // The user picks a file: the host activity receives the result and hands it on.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The image and video pickers are answered with RESULT_CANCELED and no data, which shows
        // how each plug-in answers when the user backs out.
        uts.sdk.modules.geekseekFilepicker.IndexKt.chooseImageByJs(none, callback("geekseekFilepicker.chooseImage"));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        uts.sdk.modules.geekseekFilepicker.IndexKt.chooseVideoByJs(none, callback("geekseekFilepicker.chooseVideo"));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        print("geekseekFilepicker.consumeOpenedFile", uts.sdk.modules.geekseekFilepicker.IndexKt.consumeOpenedFileByJs());

        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in the order they are queued: the first goes to the upload, the
            // second to the ImNetwork HTTP request, and the third upgrades the WebSocket, whose
            // listener echoes each text back.
            server.enqueue(new MockResponse().setBody("received"));
            server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override public void onMessage(WebSocket webSocket, String text) { webSocket.send(text); }
            }));
            // Binds to loopback on a free port. The HTTP and WebSocket origins below are built
            // from that port with 127.0.0.1.
            server.start(InetAddress.getLoopbackAddress(), 0);
            UTSJSONObject upload = new UTSJSONObject();
            upload.set("url", server.url("/upload").toString());
            upload.set("localPath", picked.getPath());
            upload.set("fileName", picked.getName());
            uts.sdk.modules.geekseekFilepicker.IndexKt.uploadPickedFileByJs(upload, callback("geekseekFilepicker.uploadPickedFile"));
            // Two answers are awaited here. FilepickerTest waits for the reply without an event
            // field, because the upload can also report events before its result.
            awaitPrinted(printed + 2);

            String http = "http://127.0.0.1:" + server.getPort();
            // The url and developmentOrigin share the local server's origin, as in ImNetworkTest.
            // The request's outcome arrives as one event.
            ImNetwork.request("r1", new JSONObject().put("url", http + "/api/v4/ping").put("developmentOrigin", http).toString(), events("geekseekImNetwork.request"));
            awaitPrinted(printed + 1);
            String ws = "ws://127.0.0.1:" + server.getPort();
            // Same pattern for the socket with a ws origin; the first event is the open.
            ImNetwork.connect("w1", new JSONObject().put("url", ws + "/api/v4/websocket").put("developmentOrigin", ws).toString(), events("geekseekImNetwork.connect"));
            awaitPrinted(printed + 1);
            // The server's listener sends the text straight back, so the next event printed is the
            // echoed message.
            ImNetwork.send("w1", "hello");
            awaitPrinted(printed + 1);
            ImNetwork.close("w1");
            // No answer is awaited for close. observeAppState reports the current state once on
            // registration, and that is the answer awaited.
            ImNetwork.observeAppState("a1", host, events("geekseekImNetwork.observeAppState"));
            awaitPrinted(printed + 1);
            ImNetwork.unobserveAppState("a1");
        }

        UTSJSONObject share = new UTSJSONObject();
        share.set("filePath", picked.getPath());
        // shareFileByJs returns its answer directly. chooseWXChatFileByJs below answers through
        // its callback.
        print("geekseekShare.shareFile", uts.sdk.modules.geekseekShare.IndexKt.shareFileByJs(share));
        UTSJSONObject wxchat = new UTSJSONObject();
        wxchat.set("deviceCode", "device-1");
        wxchat.set("deviceToken", "token-1");
        uts.sdk.modules.geekseekWxchat.IndexKt.chooseWXChatFileByJs(wxchat, callback("geekseekWxchat.chooseWXChatFile"));

        // The page shows the scanner component; the user has granted the camera.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GeekseekQrscanViewComponent scanner = new GeekseekQrscanViewComponent(new UniSDKInstance(host), new AbsVContainer<>(), new AbsComponentData<>());
        // The handler is installed and the view mounted into the host before start(), so events
        // raised while scanning are printed.
        scanner.setEventHandler((event, detail) -> { print("geekseekQrscan $emit " + event, detail); return Unit.INSTANCE; });
        host.setContentView(scanner.mount());
        scanner.start();
        // One idle lets work posted by start() run before the last detected text is read.
        shadowOf(Looper.getMainLooper()).idle();
        print("geekseekQrscan.consumeLastDetectedText", uts.sdk.modules.geekseekQrscan.IndexKt.consumeLastDetectedTextByJs());
        scanner.unmount();
    }
}

/*
 * Tests the file-picker module on a Robolectric PandoraEntry host. The cases are: picking an image
 * through a started chooser and a dispatched activity result; a resume with no result counting as
 * cancellation; a file opened from outside being forwarded by the proxy activity; files under the
 * app's own data directory being dropped; and a multipart upload to a MockWebServer. Answers are
 * collected from UTSCallback into lists. Where they arrive later, the main looper is idled until
 * they appear.
 */
package uts.sdk.modules.geekseekFilepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilepickerTest {
    /**
     * Builds and resumes a PandoraEntry with the given intent, or with null for a plain launch.
     */
    private Activity hostActivity(Intent intent) {
        return Robolectric.buildActivity(PandoraEntry.class, intent).setup().get();
    }

    @Test
    public void chooseImageReturnsThePickedFiles() {
        Activity activity = hostActivity(null);
        UTSJSONObject options = new UTSJSONObject();
        options.set("count", 2);
        List<Object> results = new ArrayList<>();
        IndexKt.chooseImageByJs(options, new UTSCallback(args -> results.add(args[0])));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is checked because the result below is dispatched with the same 4202
        // and must reach the pending callback.
        assertEquals(4202, started.requestCode);
        // The started intent wraps the real picker request in EXTRA_INTENT. With count set to 2,
        // that inner intent allows multiple selection.
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        UTSAndroid.dispatchActivityResult(4202, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs.example/photos/photo.jpg")));
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(true, result.get("ok"));
        NativePickedFile file = (NativePickedFile) ((UTSArray<?>) ((UTSJSONObject) result.get("data")).get("files")).get(0);
        assertEquals("photo.jpg", file.getName());
        assertEquals("content://docs.example/photos/photo.jpg", file.getUri());
        assertEquals("image/*", file.getType());
    }

    @Test
    public void resumeWithoutResultCountsAsCancelled() {
        hostActivity(null);
        List<Object> results = new ArrayList<>();
        IndexKt.chooseFileByJs(new UTSJSONObject(), new UTSCallback(args -> results.add(args[0])));
        // A pause followed by a resume, with no activity result in between, reports nothing at
        // once.
        UTSAndroid.dispatchActivityPause();
        UTSAndroid.dispatchActivityResume();
        assertTrue(results.isEmpty());
        // idleFor advances the paused main looper's clock by 500 ms, so the delayed cancellation
        // fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(false, result.get("ok"));
        assertEquals("PICKER_USER_CANCELLED", result.get("errorCode"));
    }

    @Test
    public void fileOpenedFromOutsideReachesTheHostOnce() {
        Uri uri = Uri.parse("content://docs.example/files/report.pdf");
        // The proxy gets an ACTION_VIEW intent for a content Uri, starts PandoraEntry with it and
        // finishes itself.
        Activity proxy = Robolectric.buildActivity(GeekseekExternalFileProxyActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Intent forwarded = shadowOf(proxy).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", forwarded.getComponent().getClassName());
        assertTrue(proxy.isFinishing());

        // Launching the host with the forwarded intent makes the file available once: the first
        // consume returns it with consumed true, and the second reports consumed false.
        hostActivity(forwarded);
        UTSJSONObject first = (UTSJSONObject) ((UTSJSONObject) IndexKt.consumeOpenedFileByJs()).get("data");
        assertEquals(true, first.get("consumed"));
        assertEquals("report.pdf", ((NativePickedFile) first.get("file")).getName());
        UTSJSONObject second = (UTSJSONObject) ((UTSJSONObject) IndexKt.consumeOpenedFileByJs()).get("data");
        assertEquals(false, second.get("consumed"));
    }

    @Test
    public void proxyDropsFilesInsideTheAppDataDirectory() {
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.db");
        // A file Uri under the app's own files directory is dropped. No activity is started, yet
        // the proxy still finishes.
        Activity proxy = Robolectric.buildActivity(GeekseekExternalFileProxyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))).setup().get();
        assertNull(shadowOf(proxy).getNextStartedActivity());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void uploadWithoutSizeSendsTheFileAsMultipart() throws Exception {
        hostActivity(null);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("file body".getBytes(StandardCharsets.UTF_8)); }
        try (MockWebServer server = new MockWebServer()) {
            // A 201 status with a body checks that both the status code and the body are passed
            // back.
            server.enqueue(new MockResponse().setResponseCode(201).setBody("stored"));
            server.start(InetAddress.getLoopbackAddress(), 0);
            UTSJSONObject options = new UTSJSONObject();
            options.set("url", server.url("/upload").toString());
            options.set("localPath", file.getPath());
            options.set("fileName", "notes.txt");
            List<Object> results = new ArrayList<>();
            IndexKt.uploadPickedFileByJs(options, new UTSCallback(args -> results.add(args[0])));

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // Without a size option the file goes out as a multipart part. The body must hold the
            // file name, an octet-stream content type and the exact bytes written above.
            assertTrue(request.getBody().readUtf8().contains("filename=\"notes.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nfile body\r\n"));
            UTSJSONObject last = null;
            // Replies may carry an event field. The loop idles for up to about five seconds until
            // the latest reply has no event field, and that reply is taken as the final one.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!results.isEmpty()) last = (UTSJSONObject) results.get(results.size() - 1);
                if (last != null && last.get("event") == null) break;
                Thread.sleep(10);
            }
            assertEquals(true, last.get("ok"));
            // The final reply nests the HTTP response under data.result, with statusCode and data
            // holding the body.
            UTSJSONObject response = (UTSJSONObject) ((UTSJSONObject) last.get("data")).get("result");
            assertEquals(201, response.get("statusCode"));
            assertEquals("stored", response.get("data"));
        }
    }
}

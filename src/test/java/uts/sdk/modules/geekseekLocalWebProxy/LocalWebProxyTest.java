/*
 * Robolectric tests for the local web proxy module and its WebView helpers, each driving the
 * module only through its IndexKt entry points and checking results and side effects. Proxy tests
 * start a loopback listener, probe it with raw sockets and stop it. Download tests put a
 * HostWebView into a PandoraEntry activity, fire downloads through the listener the module
 * installs, and then either acknowledge them or let them fall back. Publish tests route MediaStore
 * writes into the in-memory MediaProvider, and dialog and file chooser tests inspect the views and
 * clients the module attaches. Tests that post work to the main looper idle it by hand before
 * asserting.
 */
package uts.sdk.modules.geekseekLocalWebProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalWebProxyTest {
    /** The host page's WebView: like the host's, it is its own native DownloadListener. */
    public static class HostWebView extends WebView implements DownloadListener {
        /**
         * URLs that reached the page's own onDownloadStart, in arrival order; tests read it to see
         * whether a download fell back to the native listener.
         */
        final List<String> nativeDownloads = new ArrayList<>();

        public HostWebView(Context context) {
            super(context);
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            nativeDownloads.add(url);
        }
    }

    /** MediaStore's provider for the Downloads collection: rows in memory, files in the cache dir. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows keyed by item URI in insertion order; insert stores a copy of the given values, so
         * later updates change only the entry held here.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        /**
         * The file opened for each item URI, kept so a test can read back the bytes written
         * through openFile.
         */
        final Map<Uri, File> files = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Item ids count up from the current row count, so the first insert under a collection
            // returns that collection's URI with /1 appended.
            Uri item = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(item, new ContentValues(values));
            return item;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Backs each item with cache/media-<last path segment>, for example media-1 for the
            // first item.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            files.put(uri, file);
            // Opened read-write, created if absent and truncated, so each open starts from an
            // empty file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges the given values into the stored row; an unknown URI changes nothing and
            // reports 0 rows.
            ContentValues row = rows.get(uri);
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Serves only the display name column, with one row for a known URI and no rows
            // otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
            ContentValues row = rows.get(uri);
            if (row != null) cursor.addRow(new Object[] {row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)});
            return cursor;
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports 1 when a row was removed and 0 when the URI was unknown.
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * Builds a PandoraEntry activity and runs it through setup() (create, start, resume, visible);
     * several tests call it only so that an activity is live while the module runs.
     */
    private static Activity hostActivity() {
        return Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    private static HostWebView hostPage(Activity activity, String url) {
        // Setting the view as content puts it in the activity's view tree, and loading the URL
        // gives the page the address that tests later pass as targetUrl.
        HostWebView webView = new HostWebView(activity);
        activity.setContentView(webView);
        webView.loadUrl(url);
        return webView;
    }

    /**
     * Whatever header name is given, its value is "Bearer token-1"; a null preferredPort leaves
     * the port choice open.
     */
    private static LocalWebProxyStartOptionsJSONObject startOptions(String upstream, String header, Number preferredPort) {
        LocalWebProxyStartOptionsJSONObject options = new LocalWebProxyStartOptionsJSONObject();
        options.setUpstreamOrigin(upstream);
        UTSJSONObject headers = new UTSJSONObject();
        headers.set(header, "Bearer token-1");
        options.setRequestHeaders(headers);
        options.setPreferredPort(preferredPort);
        return options;
    }

    private static LocalWebProxyStopResult stop(String proxyId) {
        LocalWebProxyStopOptionsJSONObject options = new LocalWebProxyStopOptionsJSONObject();
        options.setProxyId(proxyId);
        return IndexKt.stopLocalWebProxyByJs(options);
    }

    /**
     * Walks depth-first with each parent before its children, so matches come out in tree order
     * and the last TextView in the list is the last one in the layout.
     */
    private static List<View> find(View root, Class<?> type, List<View> out) {
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, out);
        }
        return out;
    }

    /** A listener closed while a thread waits in accept() may take one more connection first. */
    private static boolean refused(int port) throws Exception {
        // Up to 100 tries 10 ms apart, about one second, before giving up.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException expected) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void proxyStartsOnLoopbackAndStops() throws Exception {
        // Port 0 with backlog 1 binds a free loopback port; nothing accepts on this socket, it
        // only supplies a listening upstream address for the options.
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LocalWebProxyStartResult started = IndexKt.startLocalWebProxyByJs(
                    startOptions("http://127.0.0.1:" + upstream.getLocalPort(), "Authorization", null), new UTSCallback());
            assertTrue(started.getErrorMessage(), started.getOk());
            // A successful start is expected to report port policy version 1.
            assertEquals(1, started.getPortPolicyVersion().intValue());
            Uri local = Uri.parse(started.getLocalOrigin());
            assertEquals("127.0.0.1", local.getHost());
            new Socket("127.0.0.1", local.getPort()).close();

            assertTrue(stop(started.getProxyId()).getOk());
            assertTrue("the stopped proxy still accepts connections", refused(local.getPort()));
        }
    }

    @Test
    public void busyPreferredPortFallsBackToAnotherPort() throws Exception {
        // Keeping this socket open holds its port for the whole start call, so asking for it as
        // preferredPort must lead to a different port.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            LocalWebProxyStartResult started = IndexKt.startLocalWebProxyByJs(
                    startOptions("http://127.0.0.1:9", "x-gai-device", busy.getLocalPort()), new UTSCallback());
            assertTrue(started.getErrorMessage(), started.getOk());
            assertNotEquals(busy.getLocalPort(), Uri.parse(started.getLocalOrigin()).getPort());
            // Stops the proxy so its port does not stay bound into later tests.
            stop(started.getProxyId());
        }
    }

    @Test
    public void headersOutsideTheAllowListAndBadPortsAreRefused() {
        // A header outside the allow list fails the start with LOCAL_WEB_PROXY_START_FAILED and a
        // message naming the header, whereas Authorization, used in the other tests, passes.
        LocalWebProxyStartResult header = IndexKt.startLocalWebProxyByJs(startOptions("http://127.0.0.1:9", "Cookie", null), new UTSCallback());
        assertFalse(header.getOk());
        assertEquals("LOCAL_WEB_PROXY_START_FAILED", header.getErrorCode());
        assertEquals("request header is not allowed: Cookie", header.getErrorMessage());

        // The same allowed header with preferredPort 80 is rejected as invalid options, a
        // different error code from the header refusal.
        LocalWebProxyStartResult port = IndexKt.startLocalWebProxyByJs(startOptions("http://127.0.0.1:9", "Authorization", 80), new UTSCallback());
        assertFalse(port.getOk());
        assertEquals("LOCAL_WEB_PROXY_OPTIONS_INVALID", port.getErrorCode());
    }

    @Test
    public void downloadReachesTheListenerAndIsAcknowledged() {
        Activity activity = hostActivity();
        HostWebView page = hostPage(activity, "https://app.test/files");
        WebviewDownloadListenerOptionsJSONObject options = new WebviewDownloadListenerOptionsJSONObject();
        // The #top fragment differs from the URL the page loaded, and the attach is still expected
        // to succeed.
        options.setTargetUrl("https://app.test/files#top");
        // With acknowledgement required, an acknowledged download stays away from the native
        // listener, while an unacknowledged one reaches it after a wait, as the next test shows.
        options.setRequiresDeliveryAck(true);
        List<WebviewDownloadListenerEvent> events = new ArrayList<>();
        WebviewDownloadListenerResult attached = IndexKt.attachWebviewDownloadListenerByJs(options,
                new UTSCallback(args -> events.add((WebviewDownloadListenerEvent) args[0])));
        assertTrue(attached.getErrorMessage(), attached.getOk());
        assertEquals(true, attached.getDeliveryAckEnabled());

        // Calling the listener the module installed on the page triggers a download as WebView
        // would; the event must reach the callback synchronously, since it is read right away.
        shadowOf(page).getDownloadListener().onDownloadStart("https://app.test/report.pdf", "UA", "attachment", "application/pdf", 2048);
        assertEquals(1, events.size());
        WebviewDownloadListenerEvent event = events.get(0);
        assertEquals("https://app.test/report.pdf", event.getUrl());
        assertEquals(2048, event.getContentLength().intValue());

        WebviewDownloadAcknowledgeOptionsJSONObject ack = new WebviewDownloadAcknowledgeOptionsJSONObject();
        ack.setListenerId(attached.getListenerId());
        // The request id taken from the event pairs this acknowledgement with that download.
        ack.setRequestId(event.getRequestId());
        assertTrue(IndexKt.acknowledgeWebviewDownloadByJs(ack).getOk());
        // Advancing the main looper 3 s lets any pending fallback run; after the acknowledgement,
        // no download should reach the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(page.nativeDownloads.isEmpty());

        WebviewDownloadListenerStopOptionsJSONObject stop = new WebviewDownloadListenerStopOptionsJSONObject();
        stop.setListenerId(attached.getListenerId());
        assertTrue(IndexKt.detachWebviewDownloadListenerByJs(stop).getOk());
        // Detaching restores the page itself as its download listener.
        assertSame(page, shadowOf(page).getDownloadListener());
    }

    @Test
    public void unacknowledgedDownloadFallsBackToTheNativeListener() {
        Activity activity = hostActivity();
        HostWebView page = hostPage(activity, "https://app.test/files");
        WebviewDownloadListenerOptionsJSONObject options = new WebviewDownloadListenerOptionsJSONObject();
        options.setTargetUrl("https://app.test/files");
        options.setRequiresDeliveryAck(true);
        List<WebviewDownloadListenerEvent> events = new ArrayList<>();
        WebviewDownloadListenerResult attached = IndexKt.attachWebviewDownloadListenerByJs(options,
                new UTSCallback(args -> events.add((WebviewDownloadListenerEvent) args[0])));
        // Nothing acknowledges this download, so it must fall back to the page.
        shadowOf(page).getDownloadListener().onDownloadStart("https://app.test/a.zip", "UA", "", "application/zip", 10);
        // 2.5 s of main looper time is enough for the unacknowledged download to be handed to the
        // page's own listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("https://app.test/a.zip"), page.nativeDownloads);

        WebviewDownloadAcknowledgeOptionsJSONObject late = new WebviewDownloadAcknowledgeOptionsJSONObject();
        late.setListenerId(attached.getListenerId());
        late.setRequestId(events.get(0).getRequestId());
        // Once the fallback has run, the request id is no longer known, so a late acknowledgement
        // gets WEBVIEW_DOWNLOAD_ACK_NOT_FOUND.
        assertEquals("WEBVIEW_DOWNLOAD_ACK_NOT_FOUND", IndexKt.acknowledgeWebviewDownloadByJs(late).getErrorCode());
    }

    @Test
    public void plainWebViewWithoutNativeListenerIsRefused() {
        Activity activity = hostActivity();
        // A bare WebView is not a DownloadListener, so there is no native listener to fall back to
        // and the attach is refused.
        WebView page = new WebView(activity);
        activity.setContentView(page);
        WebviewDownloadListenerOptionsJSONObject options = new WebviewDownloadListenerOptionsJSONObject();
        options.setTargetUrl("https://app.test/");
        WebviewDownloadListenerResult result = IndexKt.attachWebviewDownloadListenerByJs(options, new UTSCallback());
        assertEquals("WEBVIEW_DOWNLOAD_LISTENER_FALLBACK_UNAVAILABLE", result.getErrorCode());
    }

    private static WebviewDownloadPublishResult publish(String sourcePath) throws Exception {
        WebviewDownloadPublishOptionsJSONObject options = new WebviewDownloadPublishOptionsJSONObject();
        options.setSourcePath(sourcePath);
        List<WebviewDownloadPublishResult> results = new ArrayList<>();
        IndexKt.publishWebviewDownloadToPublicDownloadsByJs(options, new UTSCallback(args -> results.add((WebviewDownloadPublishResult) args[0])));
        // Polls up to 500 times 10 ms apart, about 5 s, idling the main looper each round so
        // callbacks posted there run; exactly one result must arrive.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void downloadedFileIsPublishedToDownloads() throws Exception {
        hostActivity();
        // Registers the in-memory provider under MediaStore's authority, so the module's
        // MediaStore inserts, file writes and updates land in media.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/report.pdf");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "%PDF-1.4 body".getBytes(StandardCharsets.UTF_8));

        WebviewDownloadPublishResult result = publish("file://" + source.getAbsolutePath());
        assertTrue(result.getErrorMessage(), result.getOk());
        // The published name is taken from the source file name.
        assertEquals("report.pdf", result.getFilename());
        Uri item = Uri.parse(result.getUri());
        ContentValues row = media.rows.get(item);
        // Expects the item in Download/, a MIME type matching the .pdf name, IS_PENDING at 0 by
        // the end, the bytes copied unchanged, and the source file removed.
        assertEquals("Download/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("application/pdf", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING).intValue());
        assertArrayEquals("%PDF-1.4 body".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(media.files.get(item).toPath()));
        assertFalse(source.exists());
    }

    @Test
    public void fileOutsideAppStorageIsNotPublished() throws Exception {
        hostActivity();
        File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();
        WebviewDownloadPublishResult result = publish(outside.getAbsolutePath());
        assertEquals("WEBVIEW_DOWNLOAD_SOURCE_OUTSIDE_APP_STORAGE", result.getErrorCode());
        // A refused publish must leave the source file in place.
        assertTrue(outside.exists());
    }

    @Test
    public void systemWebviewOpensInADialogAndCloses() {
        hostActivity();
        // The dialog is already showing when the call returns.
        IndexKt.openSystemWebviewByJs("https://docs.test/help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        WebView webView = (WebView) find(root, WebView.class, new ArrayList<>()).get(0);
        assertEquals("https://docs.test/help", shadowOf(webView).getLastLoadedUrl());
        // File access is expected to be off in this WebView.
        assertFalse(webView.getSettings().getAllowFileAccess());

        List<View> labels = find(root, TextView.class, new ArrayList<>());
        // The close control is the last TextView in tree order, since find() visits parents before
        // children.
        View close = labels.get(labels.size() - 1);
        assertEquals(SystemWebviewPresenterKt.SYSTEM_WEBVIEW_CLOSE_LABEL, ((TextView) close).getText().toString());
        close.performClick();
        // Idling runs any main looper work the click posted before the dialog and the WebView's
        // destroy state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void systemWebviewTakesOnlyHttpPages() {
        hostActivity();
        try {
            // A non-http URL is rejected with IllegalArgumentException instead of opening a
            // dialog.
            IndexKt.openSystemWebviewByJs("file:///sdcard/secret.html");
            fail("a file URL was opened");
        } catch (IllegalArgumentException expected) {
        }
        IndexKt.openSystemWebviewByJs("https://docs.test/");
        WebView webView = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;end"));
        assertEquals(SystemWebviewPresenterKt.SYSTEM_WEBVIEW_BLOCKED_SCHEME_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://docs.test/next"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Activity activity = hostActivity();
        HostWebView page = hostPage(activity, "https://app.test/upload");
        WebviewFileChooserOptionsJSONObject options = new WebviewFileChooserOptionsJSONObject();
        options.setTargetUrl("https://app.test/upload");
        // Attach takes no callback; the picked file reaches the page through the WebChromeClient
        // the module installs.
        WebviewFileChooserResult attached = IndexKt.attachWebviewFileChooserByJs(options);
        assertTrue(attached.getErrorMessage(), attached.getOk());

        List<Uri[]> delivered = new ArrayList<>();
        ValueCallback<Uri[]> callback = delivered::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Returning true claims the chooser; the module then starts an activity for result whose
        // request code the shadow records.
        assertTrue(page.getWebChromeClient().onShowFileChooser(page, callback, params));
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Uri picked = Uri.parse("content://docs.test/files/1");
        // Feeding the result back through UTSAndroid with that request code makes the module
        // answer the page's callback with the picked URI in a one-element array.
        UTSAndroid.dispatchActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, delivered.get(0));

        WebviewFileChooserStopOptionsJSONObject stop = new WebviewFileChooserStopOptionsJSONObject();
        stop.setListenerId(attached.getListenerId());
        assertTrue(IndexKt.detachWebviewFileChooserByJs(stop).getOk());
        // After detach the page has no WebChromeClient at all, the state it had before attaching.
        assertNull(page.getWebChromeClient());
    }
}

/*
 * Tests the home shell's tabs, the full-screen image screen and the QR login scan, each against a
 * fresh TestBackend user. The scan tests grant the camera permission and then skip the camera:
 * they hand QRCodeScanFragment.onScanResultCallback a hand-built ZXing Result. They then check
 * that the content container switches to QRCodeScanResultFragment with the message and result that
 * the text and the server's answer lead to. Fragment transactions and server replies land on the
 * main looper, so every step idles it or waits with waitFor.
 */
package com.ralrolix.ui.activity;

import static com.ralrolix.TestBackend.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.FrameMetadata;
import com.ralrolix.R;
import com.ralrolix.TestBackend;
import com.ralrolix.ui.fragment.AItoolsFragment;
import com.ralrolix.ui.fragment.ConversationFragment;
import com.ralrolix.ui.fragment.MyFragment;
import com.ralrolix.ui.fragment.QRCodeScanFragment;
import com.ralrolix.ui.fragment.QRCodeScanResultFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The home shell with its tabs, the full-screen image and the QR login, against the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndScanTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server and login.
     */
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend("home-test");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JSONObject post(String path, String json) throws Exception {
        return backend.post(path, json);
    }

    @Test
    public void homeTabsSwitchAndTheFirstConversationOpensTheChat() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen opens on the conversation tab.
        assertTrue(activity.currentFragment instanceof ConversationFragment);
        ConversationFragment conversations = (ConversationFragment) activity.currentFragment;

        activity.aiToolsTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof AItoolsFragment);
        // Switching tabs hides the conversation fragment rather than removing it; the same
        // instance comes back below, as the identity check there shows.
        assertTrue(conversations.isHidden());
        activity.myTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MyFragment my = (MyFragment) activity.currentFragment;
        // The status text comes from a server reply, so the test waits for it.
        waitFor(() -> "未认证".equals(my.statusView.getText().toString()));

        activity.dialogueTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment == conversations);
        assertFalse(conversations.isHidden());
        // Measures and lays out the list by hand at 1080×1920 so it creates its rows; the test
        // expects five.
        conversations.recyclerView.measure(1080, 1920);
        conversations.recyclerView.layout(0, 0, 1080, 1920);
        assertEquals(5, conversations.recyclerView.getChildCount());
        // Row 1 only shows the asserted toast, while row 0 starts ChatActivity.
        conversations.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        conversations.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void imageViewShowsTheImageFullScreen() throws Exception {
        java.io.File png = java.io.File.createTempFile("shown", ".png");
        // A 4×4 PNG in a temp file, handed to the screen through "imagePath".
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putExtra("imagePath", png.getAbsolutePath());
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // The image loads asynchronously, so the test waits until photoView has a drawable.
        waitFor(() -> activity.photoView.getDrawable() != null);
    }

    @Test
    public void declinedCameraDialogClosesTheScanScreen() {
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // Without a granted camera permission the screen shows a dialog, and its left button
        // finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedLoginCodeIsReportedToTheServerAndReturned() throws Exception {
        // Granted before the screen is built, so the scanner fragment opens instead of the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // Lets the fragment transaction commit before the container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeScanFragment scanner = (QRCodeScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertNotNull(scanner);

        // The camera's part: a decoded frame handed to the fragment's result callback.
        Result decoded = new Result("https://m.sample.example/login?qrCode=qr-123", null, null, BarcodeFormat.QR_CODE);
        // Only the decoded Result carries content; the frame bytes are empty.
        scanner.onScanResultCallback(new AnalyzeResult<>(new byte[0], 0, new FrameMetadata(1, 1, 0), decoded));
        // Advances the clock 100 ms so the posted swap to the result fragment runs.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertTrue(shown instanceof QRCodeScanResultFragment);
        QRCodeScanResultFragment result = (QRCodeScanResultFragment) shown;
        assertEquals("登录确认", activity.titleView.getText().toString());
        // The message comes from the server's reply, so the test waits for it.
        waitFor(() -> "扫码成功，请在电脑上确认登录".equals(result.messageView.getText().toString()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the qrCode query parameter of the scanned login URL, here "qr-123".
        assertEquals("qr-123", shadowOf(activity).getResultIntent().getStringExtra("qrCode"));
        // scanned once: the server now takes this user's confirmation
        assertEquals(0, post("ump/user/qr/update", "{\"qrCode\":\"qr-123\",\"status\":\"CONFIRMED\"}").getInt("code"));
    }

    @Test
    public void scannedTextWithoutALoginCodeOffersANewScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeScanFragment scanner = (QRCodeScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // "hello" carries no login code, so the result fragment explains this and shows a retry
        // button.
        scanner.onScanResultCallback(new AnalyzeResult<>(new byte[0], 0, new FrameMetadata(1, 1, 0),
                new Result("hello", null, null, BarcodeFormat.QR_CODE)));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        QRCodeScanResultFragment result = (QRCodeScanResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertEquals("不支持扫到的内容", result.messageView.getText().toString());
        assertEquals(View.VISIBLE, result.retryButton.getVisibility());

        // Retry puts the scanner fragment back in the container once the looper idles.
        result.retryButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof QRCodeScanFragment);
    }

    @Test
    public void aUsedLoginCodeShowsTheServersRefusal() throws Exception {
        // Marks qr-old as EXPIRED on the server beforehand, so scanning it draws the server's
        // refusal.
        post("ump/user/qr/update", "{\"qrCode\":\"qr-old\",\"status\":\"EXPIRED\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeScanFragment scanner = (QRCodeScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        scanner.onScanResultCallback(new AnalyzeResult<>(new byte[0], 0, new FrameMetadata(1, 1, 0),
                new Result("https://m.sample.example/login?qrCode=qr-old", null, null, BarcodeFormat.QR_CODE)));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        QRCodeScanResultFragment result = (QRCodeScanResultFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // The refusal text arrives with the network reply, hence waitFor; a retry is offered here
        // too.
        waitFor(() -> "二维码已失效".equals(result.messageView.getText().toString()));
        assertEquals(View.VISIBLE, result.retryButton.getVisibility());
    }
}

/*
 * Exercises the profile screens against a TestBackend started for each test: MyActivity,
 * SettingActivity, PrivacyActivity and FeedbackActivity, plus the WeChat reply path through
 * WXEntryActivity. Tests change user data with post, click the screens' exposed views and confirm
 * dialogs through ShadowDialog. Each then checks the next started activity with startedClass, the
 * login state in MmkvManager, or the user as the server reports it. PickedImages serves files
 * under a content authority so the feedback picker can be answered with content Uris.
 * wechatAuthReply builds the reply intent that WXEntryActivity receives.
 */
package com.ralrolix.ui.activity;

import static com.ralrolix.TestBackend.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralrolix.R;
import com.ralrolix.TestBackend;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The profile screens (MyActivity, SettingActivity) as the app starts them, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // A new backend per test keeps names, bindings and deletions from one test out of the
        // next.
        backend = new TestBackend("profile-test");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JSONObject post(String path, String json) throws Exception {
        return backend.post(path, json);
    }

    /**
     * Removes and returns the class name of the next intent this activity started, or null when
     * none was started. A missing navigation then fails on the equality check and not with a
     * NullPointerException.
     */
    private static String startedClass(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void myActivityShowsTheUserAndOpensItsEntries() throws Exception {
        // Sets the name on the server first, so MyActivity must show Neo once its user info loads.
        post("ump/user/update_user_info", "{\"name\":\"Neo\"}");
        // ChatActivity is started with ACTION_MAIN, as the splash does, and its login container
        // must open MyActivity.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
        chat.findViewById(R.id.login_container).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), profile.getComponent().getClassName());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, profile).setup().get();
        waitFor(() -> "Neo".equals(activity.titleView.getText().toString()));
        // The banner click needs the ads data, so it waits for that first. The started url must
        // equal the data's click_url.
        waitFor(() -> activity.adsData != null);

        activity.bannerImage.performClick();
        Intent banner = shadowOf(activity).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(activity.adsData.getClick_url(), banner.getStringExtra("url"));
        // Each entry is checked through startedClass, which also removes that intent, so the next
        // check sees only its own.
        activity.privacyEntry.performClick();
        assertEquals(PrivacyActivity.class.getName(), startedClass(activity));
        activity.feedbackEntry.performClick();
        assertEquals(FeedbackActivity.class.getName(), startedClass(activity));
        activity.settingsEntry.performClick();
        assertEquals(SettingActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void aLoginTheServerNoLongerAcceptsIsClearedAndTheAppStartsOver() throws Exception {
        // Stores a token the server does not accept. MyActivity's user request must clear it,
        // start the splash and finish itself.
        MmkvManager.getInstance().putString("loginToken", "expired");
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        waitFor(() -> MmkvManager.getInstance().getString("loginToken") == null);
        assertEquals(SplashActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsRenameSendsTheNameAndAnEmptyNameIsRefused() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The WeChat row becomes visible once the user data has loaded, so the rename starts after
        // that.
        waitFor(() -> activity.wechatLayout.getVisibility() == View.VISIBLE);
        activity.nameText.performClick();
        assertEquals(View.VISIBLE, activity.nameEditLayout.getVisibility());

        // An empty name is refused with a toast.
        activity.nameEdit.setText("");
        activity.saveButton.performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        activity.nameEdit.setText("Trinity");
        // A valid name goes to the server. The screen returns from the edit layout to the display
        // layout, and the server reports the new name.
        activity.saveButton.performClick();
        waitFor(() -> "Trinity".equals(activity.nameText.getText().toString()));
        assertEquals(View.VISIBLE, activity.nameLayout.getVisibility());
        assertEquals(View.GONE, activity.nameEditLayout.getVisibility());
        assertEquals("Trinity", post("ump/user/get_user_info", "{}").getJSONObject("data").getString("name"));
    }

    @Test
    public void settingsLogoutGoesBackToTheSplashWithTheLoginCleared() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Logout needs confirmation through the right button. Only then does the activity finish,
        // start the splash and drop the stored token.
        activity.logoutButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.right_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(SplashActivity.class.getName(), startedClass(activity));
        assertNull(MmkvManager.getInstance().getString("loginToken"));
    }

    @Test
    public void settingsDeleteAccountGoesBackToTheSplashWithTheLoginCleared() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.destroyButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(SplashActivity.class.getName(), startedClass(activity));
        assertNull(MmkvManager.getInstance().getString("loginToken"));
        // After deletion, the server answers get_user_info with code 4001 instead of user data.
        assertEquals(4001, post("ump/user/get_user_info", "{}").getInt("code"));
    }

    @Test
    public void privacyToggleFlipsTheStoredChoiceAndLinksOpenTheirPages() throws Exception {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The switch starts selected, and one click flips it. decodeBool defaults to true, so
        // reading false proves the store now holds false under individuation.
        assertTrue(activity.individuationSwitch.isSelected());
        activity.individuationSwitch.performClick();
        assertFalse(activity.individuationSwitch.isSelected());
        assertFalse(MmkvManager.getInstance().mmkv.decodeBool("individuation", true));

        activity.shareInfoEntry.performClick();
        Intent shareInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), shareInfo.getComponent().getClassName());
        activity.permissionListEntry.performClick();
        assertEquals(WebViewActivity.class.getName(), startedClass(activity));
        // icpRecordEntry hands its page to the system through an ACTION_VIEW intent and not to an
        // in-app web view.
        activity.icpRecordEntry.performClick();
        Intent icp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, icp.getAction());
        assertEquals("https://beian.miit.gov.cn/", icp.getDataString());
    }

    /** The system picker's side: serves one PNG under a content Uri. */
    public static class PickedImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type depends only on the path suffix, image/png for .png and text/plain for anything
         * else, so a test can offer a non-image.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
        /**
         * Only getType and openFile serve data; query, insert, delete and update answer null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Each call writes a new small temp file and returns it read-only. An IOException is
         * rethrown as FileNotFoundException because that is the only checked exception openFile
         * may throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File file = File.createTempFile("picked", ".png");
                Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }
    }

    @Test
    public void feedbackWithAnImageIsSubmittedAndGoesOnToTheHomeScreen() throws Exception {
        // Registers the provider under the picked.images authority so content Uris with that
        // authority reach it.
        Robolectric.buildContentProvider(PickedImages.class).create("picked.images");
        // Grants the image-read permission before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Measuring and laying out the list makes the RecyclerView bind its holders. Without it,
        // findViewHolderForAdapterPosition(0) returns null.
        activity.pictureList.measure(1080, 1920);
        activity.pictureList.layout(0, 0, 1080, 1920);
        activity.pictureList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_picture).performClick();
        // Confirms the dialog, then idles so the picker intent is started for a result with
        // ACTION_GET_CONTENT.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // receiveResult answers that exact picker intent. The list starts with one entry (the
        // refusal test shows it stays at 1), so one image makes 2.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.images/a.png")));
        assertEquals(2, activity.pictures.size());
        // The upload runs asynchronously. The test waits for the first entry's status to reach 1,
        // and its url must then start with the test server's origin.
        waitFor(() -> activity.pictures.get(0).getUpdateStatus() == 1);
        assertTrue(activity.pictures.get(0).getUrlFile().startsWith(backend.server.origin()));

        // Empty text is refused with a toast. With text, submitting finishes the screen and opens
        // HomeActivity.
        activity.submitButton.performClick();
        assertEquals("请填写您的建议与反馈", ShadowToast.getTextOfLatestToast());
        activity.feedbackEdit.setText("More themes, please");
        activity.submitButton.performClick();
        waitFor(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void feedbackPickerRefusesNonImagesAndMoreThanFour() throws Exception {
        Robolectric.buildContentProvider(PickedImages.class).create("picked.images");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Calls onActivityResult directly with request code 101 and a Uri typed text/plain, which
        // is refused and leaves the list at 1.
        activity.onActivityResult(101, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.images/notes.txt")));
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.pictures.size());

        // Puts five Uris in one ClipData, one over the limit of four. The whole batch is refused,
        // so nothing is added.
        ClipData five = ClipData.newRawUri("", Uri.parse("content://picked.images/1.png"));
        for (int i = 2; i <= 5; i++) {
            five.addItem(new ClipData.Item(Uri.parse("content://picked.images/" + i + ".png")));
        }
        Intent many = new Intent();
        many.setClipData(five);
        activity.onActivityResult(101, android.app.Activity.RESULT_OK, many);
        assertEquals("超出最大数量4个，请重新选择", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.pictures.size());
    }

    /** What WeChat hands back after an authorisation: the SDK's own intent form and checksum. */
    private static Intent wechatAuthReply(String code, String state) {
        // Fills the SDK's auth response with the success code, the auth code and the state, and
        // writes it into the extras through toBundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtras(extras);
        // The checksum is computed from the same content string, SDK version and package name
        // placed beside it in the extras, so those three values must stay in step.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", "weixin://sendresp?appid=test");
        intent.putExtra("_mmessage_sdkVersion", Build.SDK_INT);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://sendresp?appid=test", Build.SDK_INT, "com.tencent.mm"));
        // The command type marks this reply as an auth response.
        intent.putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH);
        return intent;
    }

    @Test
    public void wechatBindComesBackThroughWXEntryAndUnbindClearsIt() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        // Starts from the unbound text, which shows once the user data has loaded.
        waitFor(() -> "未绑定".equals(activity.wechatText.getText().toString()));

        // Tapping starts a bind. The Robolectric device has no WeChat app, so the test gets the
        // toast and sends the reply by hand.
        activity.wechatLayout.performClick();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());

        // The state carries SettingActivity's canonical name. WXEntryActivity forwards to
        // SettingActivity and then finishes.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                wechatAuthReply("wx-code-1", SettingActivity.class.getCanonicalName())).setup().get();
        Intent forwarded = shadowOf(entry).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        // newIntent delivers the forwarded intent to the running screen. A tag of TRUE marks the
        // bound state, and the server now holds a wechatName.
        controller.newIntent(forwarded);
        waitFor(() -> Boolean.TRUE.equals(activity.wechatText.getTag()));
        assertFalse(post("ump/user/get_user_info", "{}").getJSONObject("data").optString("wechatName").isEmpty());

        // Tapping a bound row asks to unbind, and confirming returns the row to the unbound text.
        activity.wechatLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        waitFor(() -> "未绑定".equals(activity.wechatText.getText().toString()));
    }

    @Test
    public void wechatReplyWithoutCodeIsReportedAsAFailedBind() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        // A wechat_login flag with no auth code must be reported as a failed bind.
        controller.newIntent(new Intent().putExtra("flag", "wechat_login"));
        assertEquals("微信绑定失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myActivityLogoutAfterConfirmingClearsTheLoginAndRestartsAtTheSplash() throws Exception {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Logout from MyActivity also needs the right button. The token is then cleared, the
        // splash is started and a toast confirms it.
        activity.logoutButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        waitFor(activity::isFinishing);
        assertNull(MmkvManager.getInstance().getString("loginToken"));
        assertEquals(SplashActivity.class.getName(), startedClass(activity));
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
    }
}

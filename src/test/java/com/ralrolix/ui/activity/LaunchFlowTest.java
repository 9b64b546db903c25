/*
 * Runs the app's launch paths under Robolectric against a BackendServer started for each test.
 * These paths go from SplashActivity through the update dialogs and the one-click and SMS logins
 * to ChatActivity. setUp does three things: it redirects System.out into serverOutput so the SMS
 * codes the server prints can be read back through the SMS pattern, it nulls the MmkvManager
 * instance, and it publishes the server origin under the ralrolix.server property. tearDown stops
 * the server, clears the property and restores System.out. Tests follow navigation with
 * nextActivity and wait with waitUntil, which sleeps and idles the main looper in turn. That way,
 * work on other threads and the main-thread callbacks it posts both get to run.
 */
package com.ralrolix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.AIPresetQuestion;
import com.ralrolix.ui.utils.UpdateMarket;
import com.ralrolix.net.HttpApiService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** From the splash to the chat screen, each path against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * Matches a code line in the captured output, and group 1 holds the digits that smsCode
     * returns.
     */
    private static final Pattern SMS = Pattern.compile("SMS verify code (\\d+)");

    private BackendServer server;
    private PrintStream systemOut;
    /**
     * Collects everything printed during the test, server lines included. It is never cleared, so
     * earlier codes stay in it.
     */
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private Application app;

    @Before
    public void setUp() {
        // Keeps the real System.out so tearDown can put it back.
        systemOut = System.out;
        // Autoflush sends each printed line to the buffer at once, so the polling in smsCode and
        // waitUntil sees it.
        System.setOut(new PrintStream(serverOutput, true));
        // Passes 0 and reads the chosen origin back through origin(), so no test hard-codes a
        // port.
        server = BackendServer.start(0);
        System.setProperty("ralrolix.server", server.origin());
        app = RuntimeEnvironment.getApplication();
        // Nulls the shared instance field before getInstance is called again. The privacy flag is
        // then written through that call before any activity starts.
        MmkvManager.instance = null;
        MmkvManager.getInstance().mmkv.encode("privacy", true);
    }

    @After
    public void tearDown() {
        // Stops the server before clearing the property and restoring System.out, so anything it
        // prints while stopping is still captured.
        server.stop();
        System.clearProperty("ralrolix.server");
        System.setOut(systemOut);
    }

    @Test
    public void loggedInStartFetchesConfigQuestionsAndCountThenOpensChat() throws Exception {
        // Logs in through the API before launch by requesting a code, reading it from the output
        // and logging in. The returned token is stored under loginToken, so the splash starts as a
        // logged-in user.
        String phone = "13800138000";
        HttpApiService.phoneCodeRequestNew(phone).blockingFirst();
        JSONObject login = new JSONObject(HttpApiService.loginRequest(phone, smsCode(), null).blockingFirst());
        MmkvManager.getInstance().putString("loginToken", login.getJSONObject("data").getString("token"));

        Robolectric.buildActivity(SplashActivity.class).setup();

        // With a stored token, the splash opens ChatActivity with ACTION_MAIN. By then it has
        // stored the upload limit config, the preset questions and a knowledge count of 0.
        Intent next = nextActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        MmkvManager store = MmkvManager.getInstance();
        assertNotNull(store.getString("config.sdk.param.knowledge.upload.max.num"));
        assertNotNull(store.getString("questions"));
        assertTrue(AIPresetQuestion.getInstance().getSinglePresetQuestion() != null);
        assertEquals(0, store.knowledgeStore.getCount());
    }

    @Test
    public void optionalUpdateShowsDialogOpensTheMarketAndJumpsWhenClosed() {
        // Unlike the forced test below, the last argument here is false, so closing the dialog
        // lets the app go on.
        server.publishVersion(2025050100L, "1.3.0.0", false);
        // Sets the device maker before the splash starts, because which market intent the update
        // button builds depends on maker and brand.
        ShadowBuild.setManufacturer("huawei");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(dialog, R.id.title_tv));
        // The right button opens the market. The dialog then closes and, with no token stored, the
        // splash continues to LoginActivity.
        dialog.findViewById(R.id.right_btn).performClick();

        Intent market = nextActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // For this maker the market intent is an ACTION_VIEW of the server's download url for
        // version 1.3.0.0.
        assertEquals(server.origin() + "/download/1.3.0.0", market.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // A device of no listed maker or brand opens the download url as well.
        ShadowBuild.setManufacturer("generic");
        ShadowBuild.setBrand("generic");
        // Calls UpdateMarket directly with the same url, checking the fallback for an unlisted
        // device without another splash run.
        UpdateMarket.openMarket(splash, server.origin() + "/download/1.3.0.0");
        assertEquals(server.origin() + "/download/1.3.0.0", nextActivity().getDataString());
    }

    @Test
    public void forcedUpdateClosesTheAppWhenRefused() {
        // The last argument is true here, so the dialog offers an exit on its left button and
        // refusing closes the app.
        server.publishVersion(2025050100L, "1.3.0.0", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("退出", text(dialog, R.id.left_btn));
        dialog.findViewById(R.id.left_btn).performClick();

        assertTrue(splash.isFinishing());
        // Waits 1.5 s with the looper idled, then checks that the application started nothing, so
        // refusing did not lead on to login after a delay.
        settle(1500);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oneClickLoginWithTheSimNumberOpensChat() {
        // Gives the shadow telephony service a ready SIM, an operator code and a line number. The
        // splash reads these to offer one-click login.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46001");
        shadowOf(telephony).setLine1Number("13900139000");
        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent next = nextActivity();
        assertEquals(GyLoginActivity.class.getName(), next.getComponent().getClassName());
        GyLoginActivity gy = Robolectric.buildActivity(GyLoginActivity.class, next).setup().get();
        // The number is shown masked, keeping its first three and last four digits.
        assertEquals("139****9000", text(gy, R.id.phoneNumber));
        assertEquals("由中国联通提供认证服务", text(gy, R.id.operator));

        // btnLogin2 leads to SMS login with showBack set to true, while the one-click screen stays
        // open for the next tap.
        gy.findViewById(R.id.btnLogin2).performClick();
        Intent other = nextActivity();
        assertEquals(LoginActivity.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getBooleanExtra("showBack", false));

        // btnLogin1 first asks for consent in a terms dialog. Only its right button logs in,
        // stores the token and uid, opens chat and finishes this screen.
        gy.findViewById(R.id.btnLogin1).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals("服务协议及隐私保护", text(terms, R.id.title_tv));
        terms.findViewById(R.id.right_btn).performClick();

        assertEquals(ChatActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNotNull(MmkvManager.getInstance().getString("loginToken"));
        assertNotNull(MmkvManager.getInstance().getString("uid"));
        assertTrue(gy.isFinishing());
    }

    @Test
    public void smsLoginRequestsACodeAndLogsInAfterConsent() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText phone = login.findViewById(R.id.edit_phone);
        EditText code = login.findViewById(R.id.edit_code);
        TextView getCode = login.findViewById(R.id.text_get_code);

        // A seven-digit number is refused with a toast.
        phone.setText("1380013");
        getCode.performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());

        phone.setText("13800138000");
        getCode.performClick();
        // After a valid number, the button turns into a countdown that ends with the resend suffix
        // and stays unclickable while it runs.
        waitUntil(() -> getCode.getText().toString().endsWith("s后重发"));
        assertFalse(getCode.isClickable());
        // Waits until the server has printed a code before smsCode reads it.
        waitUntil(() -> SMS.matcher(serverOutput.toString()).find());
        code.setText(smsCode());

        // Login waits for consent in a dialog. Its right button logs in, shows a toast and opens
        // chat.
        login.findViewById(R.id.button_login).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("服务协议及隐私保护", text(consent, R.id.title_tv));
        consent.findViewById(R.id.right_btn).performClick();

        assertEquals(ChatActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(MmkvManager.getInstance().getString("loginToken"));
    }

    @Test
    public void smsLoginRefusesEmptyFieldsAndOpensTheAgreement() {
        // With showBack set to true, the back image must be visible (0 equals View.VISIBLE).
        Intent intent = new Intent(app, LoginActivity.class).putExtra("showBack", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(0, login.findViewById(R.id.back_image).getVisibility());

        // Empty fields are refused in order, the phone first and then the code, each with its own
        // toast.
        login.findViewById(R.id.button_login).performClick();
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edit_phone)).setText("13800138000");
        login.findViewById(R.id.button_login).performClick();
        assertEquals("请填写手机验证码", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.button_login).performClick();
        ((TextView) login.findViewById(R.id.edit_code)).setText("123456");
        login.findViewById(R.id.button_login).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        // Declining consent only closes the dialog, so no activity is started.
        consent.findViewById(R.id.left_btn).performClick();
        assertFalse(consent.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Collects the clickable spans over characters 0 to 100 of the agreement text. The one at
        // index 1 must open the privacy page in WebViewActivity.
        LoginActivity.NoUnderlineClickableSpan[] spans = ((android.text.Spanned) ((TextView) login.findViewById(R.id.text_agreement)).getText())
                .getSpans(0, 100, LoginActivity.NoUnderlineClickableSpan.class);
        spans[1].onClick(login.findViewById(R.id.text_agreement));
        Intent web = nextActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("privacy.html"));
    }

    /**
     * Returns the last match, so when several codes have been printed the most recent request's
     * code is used.
     */
    private String smsCode() {
        waitUntil(() -> SMS.matcher(serverOutput.toString()).find());
        Matcher matcher = SMS.matcher(serverOutput.toString());
        String code = null;
        while (matcher.find()) {
            code = matcher.group(1);
        }
        return code;
    }

    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the one-slot array carries the intent out. Each call
        // removes what it returns, so repeated calls walk through the started intents in order.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Object owner, int id) {
        // Looks the view up in a Dialog or an Activity, and any other owner fails the cast.
        TextView view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return view.getText().toString();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Fails after 10 seconds. Between checks, settle sleeps 50 ms and runs the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            settle(50);
        }
    }

    private static void settle(long millis) {
        try {
            // The sleep gives background threads time, and the idle that follows runs whatever
            // they posted to the main thread.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still idles the looper afterwards.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

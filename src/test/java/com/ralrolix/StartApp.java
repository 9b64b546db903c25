/*
 * Walks the app from its launcher intent to the chat under Robolectric, against a BackendServer,
 * and prints every screen it reaches. System.out is wrapped so that each println(String) is both
 * echoed and captured. logIn reads the verification code out of that capture. open builds an
 * activity from an intent, lets the main looper settle, then prints the view tree and any dialog
 * still showing. follow polls the shadow for the next started activity and opens it. The server's
 * origin goes into the ralrolix.server property before any activity is built, and the finally
 * block stops the server and restores the original stream.
 */
package com.ralrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolix.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Starts the app from its launcher activity under Robolectric against the replacement server, and
 * prints each screen it reaches with its visible texts, as a new user goes: accept the privacy
 * dialog, log in with a code read from the server's output, land on the chat; then start again and
 * land on the chat directly. Run: see README.md (not part of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Group 1 holds the digits after the fixed prefix, so a captured line "SMS verify code 4821"
     * yields "4821".
     */
    private static final Pattern SMS = Pattern.compile("SMS verify code (\\d+)");

    @Test
    public void start() throws Exception {
        // StringBuffer is synchronized, so other threads can append while the test thread reads it
        // in logIn.
        StringBuffer serverOutput = new StringBuffer();
        PrintStream console = System.out;
        // Only println(String) is overridden, so print calls and other println overloads reach the
        // console without being captured; the wrapped stream flushes on every println.
        System.setOut(new PrintStream(console, true) {
            @Override
            public void println(String line) {
                serverOutput.append(line).append('\n');
                console.println(line);
            }
        });
        BackendServer server = BackendServer.start(0);
        System.setProperty("ralrolix.server", server.origin());
        try {
            // The intent names SplashActivity explicitly because open needs a component. The same
            // intent is reused for the second launch.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.ralrolix", "com.ralrolix.ui.activity.SplashActivity");
            Activity activity = open(launch);
            // getLatestDialog may be null, or may not be showing. The button is tapped only when
            // the dialog actually has R.id.right_btn.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.right_btn) != null) {
                tap(dialog.findViewById(R.id.right_btn));
            }
            // follow returns null when nothing starts within about 100 rounds of 100 ms.
            // instanceof is false for null, so a null result skips the login.
            activity = follow(activity);
            if (activity instanceof LoginActivity) {
                logIn(activity, serverOutput);
                activity = follow(activity);
            }
            // The second pass reuses the same launch intent in the same process; its screens are
            // only printed, never asserted.
            System.out.println("-- start the app again");
            follow(open(launch));
        } finally {
            // Runs even when a step throws, so the server never outlives the test and System.out
            // always gets its original stream back.
            server.stop();
            System.setOut(console);
        }
    }

    /** Asks for a code, reads it from the server's output (its SMS stand-in) and logs in. */
    private static void logIn(Activity login, StringBuffer serverOutput) throws Exception {
        EditText phone = login.findViewById(R.id.edit_phone);
        // Setting the text directly skips key events; only the resulting field content counts.
        phone.setText("13800138000");
        System.out.println("-- type: " + phone.getText());
        tap(login.findViewById(R.id.text_get_code));
        // Starts as a matcher on "", so code is never null. If the loop ends without a find,
        // code.group(1) below throws IllegalStateException.
        Matcher code = SMS.matcher("");
        // Re-scans the whole capture on every pass, up to 100 passes of settle(100). find()
        // returns the earliest match, so an older code printed earlier in the run would win.
        for (int i = 0; i < 100 && !(code = SMS.matcher(serverOutput.toString())).find(); i++) {
            settle(100);
        }
        ((EditText) login.findViewById(R.id.edit_code)).setText(code.group(1));
        System.out.println("-- type: " + code.group(1));
        // The agreement checkbox is ticked before the login button is pressed.
        tap(login.findViewById(R.id.check_agree));
        tap(login.findViewById(R.id.button_login));
    }

    private static void tap(View view) {
        // A view that is not a TextView, or a TextView with empty text, is logged by its class
        // name; an ImageView, for example, prints "-- tap: ImageView".
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : "";
        System.out.println("-- tap: " + (label.length() > 0 ? label : view.getClass().getSimpleName()));
        view.performClick();
    }

    private static Activity follow(Activity activity) throws Exception {
        Intent next = waitForNextActivity(activity);
        // A null result from waitForNextActivity passes through, so callers must allow for a null
        // activity.
        return next == null ? null : open(next);
    }

    private static Activity open(Intent intent) throws Exception {
        // Resolves the class from the intent's component. An intent without a component throws
        // NullPointerException here.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // setup() runs the lifecycle up to resume. settle(1000) then gives the screen's background
        // work 20 rounds of 50 ms before its texts are printed.
        settle(1000);
        System.out.println("== screen: " + type.getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        // The latest dialog may belong to an earlier screen. It is printed only if it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on " + type.getSimpleName());
            printTexts(dialog.getWindow().getDecorView());
        }
        return activity;
    }

    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // getNextStartedActivity removes the intent from the shadow's queue. Intents with no
            // component are therefore consumed and skipped, not returned later.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            settle(100);
        }
        return null;
    }

    /** Lets background work (network, timers) run and the main thread handle its results. */
    private static void settle(long millis) throws InterruptedException {
        // Sleeping gives real threads time to run, and each idle() runs what they posted. Any
        // millis from 1 to 50 still costs one round; settle(130) runs three rounds, or 150 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so an empty EditText shows what
            // it asks for.
            if (text.getText().length() > 0) {
                System.out.println("   " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("   [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

package com.ralrolix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.ui.activity.SplashActivity;
import com.ralrolix.ui.activity.WebViewActivity;

/**
 * Small UI helpers shared by the screens: messages, dp conversion, the agreement pages, and the
 * way out when the server no longer accepts the login (codes 4001 and 4002).
 */
public class UIUtils {
    private static final String PROVISION_URL = "https://m.lumen.example/provision.html";
    private static final String PRIVACY_URL = "https://m.lumen.example/privacy.html";

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastOnUiThread(Activity activity, String message) {
        activity.runOnUiThread(() -> showToast(activity, message));
    }

    public static void showMessage(Activity activity, String message) {
        showToastOnUiThread(activity, message);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Opens the privacy policy, or with false the user service agreement. */
    public static void openAgreement(Activity activity, boolean privacy) {
        openWebPage(activity, privacy ? PRIVACY_URL : PROVISION_URL, null);
    }

    public static void openWebPage(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Forgets the login and starts over from the splash, which prepares the one-click login again
     * and then offers the login screens.
     */
    public static void clearLoginAndPreLogin(Activity activity) {
        MmkvManager.getInstance().remove("loginToken");
        MmkvManager.getInstance().remove("uid");
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void handleInvalidCode(Activity activity) {
        clearLoginAndPreLogin(activity);
    }

    /** Shows the server's message; a login it no longer accepts is cleared. */
    public static void handleInvalidInfo(Activity activity, InvalidResponseData data) {
        showToastOnUiThread(activity, data.getMsg());
        if (data.getCode() == 4001 || data.getCode() == 4002) {
            clearLoginAndPreLogin(activity);
        }
    }
}

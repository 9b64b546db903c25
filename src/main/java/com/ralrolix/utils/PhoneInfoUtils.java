package com.ralrolix.utils;

import android.provider.Settings;

import com.ralrolix.ui.GeeseekApplication;

/**
 * Device ids sent with a login.
 */
public class PhoneInfoUtils {

    /**
     * The Android id.
     */
    public static String getPhoneInfo() {
        return Settings.Secure.getString(GeeseekApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The OAID. The app holds no OAID provider, so it is empty.
     */
    public static String getPhoneInfoSecondary() {
        return "";
    }
}

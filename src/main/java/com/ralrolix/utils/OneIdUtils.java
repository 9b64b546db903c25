package com.ralrolix.utils;

import android.content.Context;

import com.getui.oneid.OneIDManager;

/**
 * Keeps the device's Getui OneID, which the login request sends with the device fields.
 */
public class OneIdUtils {
    public static volatile String a = "";

    public static void initialize2(Context context) {
        OneIDManager.getInstance().initialize(context, response -> a = response.getOneId());
    }
}

package com.ralrolix.ui.utils;

import android.util.Base64;

/**
 * Text form of the SMS-code request's encrypted bytes (header X-AK and the phone number field).
 */
public class EncryptUtils {

    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

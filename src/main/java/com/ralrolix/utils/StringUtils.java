package com.ralrolix.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

public class StringUtils {
    /** Mainland mobile numbers: 11 digits, starting with 1 and a second digit from 3 to 9. */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    public static boolean isValidPhoneNumber(EditText editText) {
        return PHONE.matcher(editText.getText().toString().trim()).matches();
    }
}

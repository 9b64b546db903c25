/*
 * Holds a default color that is parsed once from a hex string when the class loads.
 */
package com.ralrolix.ui.utils;

import android.graphics.Color;

/**
 * 通知栏工具类
 */
public class StatusBarCompat {
    private static final int COLOR_DEFAULT = Color.parseColor("#20000000");
}

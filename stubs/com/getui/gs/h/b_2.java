// Stand-in for the Getui GS SDK's internal logger holder (com.getui.gs.h.b), as SdkSource calls it.
package com.getui.gs.h;

import android.util.Log;

public final class b_2 {
    private static final b_2 INSTANCE = new b_2();

    public final Logger a = new Logger();

    public static final class a_2 {
        public static b_2 a() {
            return INSTANCE;
        }
    }

    public static final class Logger {
        public void d(String message) {
            Log.d("GS", message);
        }
    }
}

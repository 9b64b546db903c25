// Stand-in for the Getui OneID SDK's internal logger holder (com.getui.oneid.d.e), as OneIDManager calls it.
package com.getui.oneid.d;

import android.util.Log;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public final Logger a = new Logger();

    public static final class a_2 {
        public static e_2 a() {
            return INSTANCE;
        }
    }

    public static final class Logger {
        public void w(String message) {
            Log.w("OneID", message);
        }

        public void e(Throwable e) {
            Log.e("OneID", "error", e);
        }
    }
}

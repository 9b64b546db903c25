// Stand-in for the Getui GS SDK's internal debug log (com.getui.gs.h.a), as GsAppInfo calls it.
package com.getui.gs.h;

import android.util.Log;

public final class a_2 {
    public static void a(String message) {
        Log.d("GS", message);
    }
}

// Stand-in for the Getui OneID SDK's internal initialiser (com.getui.oneid.a.b), as OneIDManager calls it.
package com.getui.oneid.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.getui.oneid.LBSCallback;
import com.getui.oneid.OneCallback;
import com.getui.oneid.OneResponse;

import java.util.UUID;

public final class b_2 {
    private static volatile int state = 0;

    /**
     * 0 before initialisation, 1 once the OneID is known.
     */
    public static int a() {
        return state;
    }

    /**
     * Makes the device's OneID once (kept in the app's preferences) and hands it to the callback.
     */
    public static void a(Context context, OneCallback callback) {
        OneResponse response;
        synchronized (b_2.class) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("getui_oneid", Context.MODE_PRIVATE);
            String oneId = prefs.getString("oneid", null);
            if (oneId == null) {
                oneId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("oneid", oneId).apply();
            }
            response = new OneResponse(oneId);
            c_2.response = response;
            state = 1;
        }
        callback.onSuccess(response);
    }

    /**
     * There is no location service here.
     */
    public static void a(LBSCallback callback, int gpsInterval, int gpsTimeout) {
        callback.onFailure(new IllegalStateException("location service unavailable"));
    }
}

// Stand-in for Getui GTC's GtcProvider (com.getui.gtc.base): holds the application context.
package com.getui.gtc.base;

import android.content.Context;

public class GtcProvider {
    private static Context context;

    public static void init(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
    }

    public static Context context() {
        return context;
    }
}

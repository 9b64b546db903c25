// Stand-in for Tencent X5's QbSdk (com.tencent.smtt.sdk): no X5 core here, the system WebView serves.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    /**
     * Reports the core's set-up as done and the X5 view as not loaded (false), so pages use the
     * system WebView.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }
}

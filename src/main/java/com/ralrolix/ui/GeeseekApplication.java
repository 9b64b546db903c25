/*
 * Application startup: publishes itself as a static instance, initializes MMKV storage and the
 * RxJava error handler, and installs the activity lifecycle listener.
 */
package com.ralrolix.ui;

import android.app.Application;

import com.ralrolix.log.EventLifecycle;
import com.ralrolix.net.RxJavaErrorHandler;
import com.tencent.mmkv.MMKV;

public class GeeseekApplication extends Application {
    public static GeeseekApplication instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        MMKV.initialize(this);
        RxJavaErrorHandler.setUp();
        try {
            // Removes the listener left in EventLifecycle.instance before registering a new one.
            // Failures are swallowed.
            unregisterActivityLifecycleCallbacks(EventLifecycle.instance);
            registerActivityLifecycleCallbacks(EventLifecycle.instance = new EventLifecycle());
        } catch (Throwable ignore) {
        }
    }
}

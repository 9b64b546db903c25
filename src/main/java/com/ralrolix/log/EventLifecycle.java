/*
 * Activity lifecycle listener that reports page visits. When an activity resumes it sends an
 * "enterPage" event, and when it pauses it sends a "leavePage" event. Each event carries a
 * "pageName" parameter set to the activity's simple class name and is also written to the debug
 * log. The other callbacks do nothing, so start, stop, save and destroy produce no events.
 */
package com.ralrolix.log;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class EventLifecycle implements Application.ActivityLifecycleCallbacks {
    public static EventLifecycle instance;

    /**
     * Activity创建时回调
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Activity开始时回调
     */
    @Override
    public final void onActivityStarted(Activity activity) {
    }

    /**
     * Activity恢复（显示）时回调
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        // The simple class name has no package, so com.a.MainActivity and com.b.MainActivity would
        // both be reported as "MainActivity".
        String pageName = activity.getClass().getSimpleName();
        Event.EventBuilder builder = new Event.EventBuilder("enterPage");
        builder.putString("pageName", pageName);
        builder.send();
        Log.d("EventLifecycle", "onActivityResumed: " + pageName);
    }

    /**
     * Activity暂停（不可见）时回调
     */
    @Override
    public final void onActivityPaused(Activity activity) {
        // Paired with the resume event; moving from activity A to B normally sends A's leavePage
        // before B's enterPage, since A pauses before B resumes.
        String pageName = activity.getClass().getSimpleName();
        Event.EventBuilder builder = new Event.EventBuilder("leavePage");
        builder.putString("pageName", pageName);
        builder.send();
        Log.d("EventLifecycle", "onActivityPaused: " + pageName);
    }

    /**
     * Activity停止时回调
     */
    @Override
    public final void onActivityStopped(Activity activity) {
    }

    /**
     * Activity保存实例状态时回调
     */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Activity销毁时回调
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}

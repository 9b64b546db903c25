/*
 * Keeps a process-wide list of live activities, which BaseAct fills in onCreate and empties in
 * onDestroy, so finishAll can close them together.
 */
package com.ralrolix.ui.activity;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityManager {
    public static ActivityManager instance;

    public final ArrayList activities = new ArrayList<>();

    /**
     * The method is already synchronized, so the inner check and lock repeat that guard. The first
     * caller creates the instance.
     */
    public static synchronized ActivityManager getInstance() {
        ActivityManager result;
        if ((result = instance) != null)
            return result;
        synchronized (ActivityManager.class) {
            if ((result = instance) == null) {
                instance = result = new ActivityManager();
            }
            return result;
        }
    }

    /**
     *  关闭所有Activity
     */
    public final void finishAll() {
        ArrayList list = activities;
        for (Activity activity : (ArrayList<Activity>) list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once, so later onDestroy removals find nothing to remove.
        list.clear();
    }
}

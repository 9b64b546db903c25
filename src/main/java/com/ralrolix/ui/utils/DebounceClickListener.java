/*
 * Click listener that records the time of a click only when at least debounceInterval ms have
 * passed since the last recorded one.
 */
package com.ralrolix.ui.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * 在点击事件的处理里，首先获取当前时间戳，并与上一次点击的时间戳进行比较。
 * 只有当两次点击的时间差不小于防抖间隔 debounceInterval 时，才更新上一次点击的时间戳。
 */
public class DebounceClickListener implements View.OnClickListener {
    public interface OnDebounceClickListener {

    }

    public long lastClickTime = 0;
    private final long debounceInterval = 0L; // 控制间隔时间，毫秒

    @Override
    public void onClick(View v) {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime >= debounceInterval) {
            lastClickTime = currentTime;
        }
    }
}

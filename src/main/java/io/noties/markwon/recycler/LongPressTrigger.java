/*
 * Detects a long press from raw MotionEvents. A down posts a delayed runnable on a shared Handler,
 * and a move past the touch slop, an up or a cancel removes it. If the runnable runs with no such
 * move recorded, it sets the triggered flag and calls the listener with the target view.
 * onHandleLongPress returns that flag for each event until the next down resets it.
 */
package io.noties.markwon.recycler;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

public class LongPressTrigger {

    /**
     * Delay in milliseconds from the down to the long-click callback.
     */
    private static final long LONG_PRESS_TIMEOUT = 500;

    /**
     * Created when the class loads, on that thread's Looper, and shared by all instances. Each
     * instance removes only its own runnable.
     */
    private static final Handler HANDLER = new Handler();
    /**
     * Static, so it is read once from the first view's context and reused by every later instance.
     */
    private static int TOUCH_SLOP;

    private float downX;
    private float downY;

    private boolean isLongPressTriggered = false;
    private boolean isMoved = false;

    private final View.OnLongClickListener longClickListener;
    private final View targetView;

    public LongPressTrigger(@NonNull View targetView, @NonNull View.OnLongClickListener longClickListener) {
        if (TOUCH_SLOP <= 0) {
            TOUCH_SLOP = ViewConfiguration.get(targetView.getContext()).getScaledTouchSlop();
        }
        this.targetView = targetView;
        this.longClickListener = longClickListener;
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the callback when a move past the slop was recorded.
            if (!isMoved) {
                isLongPressTriggered = true;
                if (longClickListener != null) {
                    longClickListener.onLongClick(targetView);
                }
            }
        }
    };

    public boolean onHandleLongPress(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                isMoved = false;
                isLongPressTriggered = false;
                HANDLER.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // With a slop of 16 px and a down at (100,100), a move to (110,117) gives dy 17 >
                // 16. That cancels the pending callback until the next down.
                if (Math.abs(x - downX) > TOUCH_SLOP || Math.abs(y - downY) > TOUCH_SLOP) {
                    isMoved = true;
                    HANDLER.removeCallbacks(longPressRunnable);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // An up before 500 ms cancels the callback; after it fires, the flag stays true,
                // so the up is reported as consumed.
                HANDLER.removeCallbacks(longPressRunnable);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                HANDLER.removeCallbacks(longPressRunnable);
                break;
            }
        }
        return isLongPressTriggered;
    }
}

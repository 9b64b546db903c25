/*
 * A DrawerLayout that stops claiming a touch gesture once it has moved mostly vertically by more
 * than 20 pixels. This leaves vertical drags to the child views, while horizontal drags still
 * reach the normal drawer handling.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        this(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measured in pixels, the same unit as MotionEvent coordinates.
     */
    private static final int MIN_DISTANCE = 20;
    private float startX, startY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture's starting point; every later MOVE is measured against it.
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float endX = Math.abs(event.getX() - startX);
                float endY = Math.abs(event.getY() - startY);
                // For example, a move of 5 px sideways and 30 px down returns false, so the child
                // keeps the gesture.
                if (endY > endX && endY > MIN_DISTANCE) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}

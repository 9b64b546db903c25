/*
 * Draws a line along the bottom edge of each visible RecyclerView row, spanning the list's width
 * inside its left and right padding, with a default Paint. It reserves no extra space, so each
 * line falls on the border between rows.
 */
package com.ralrolix.ui.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only attached children are visited, so rows off screen get a line once they are laid
        // out.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom();
            c.drawLine(left, bottom, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = 0;
    }
}

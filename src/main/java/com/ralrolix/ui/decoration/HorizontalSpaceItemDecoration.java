/*
 * Spaces the items of a horizontal list so that each gap between neighbours is made of half the
 * space on either side. The first item gets nothing on its left and the last nothing on its right,
 * so the outer edges stay flush. For example, with space 10: the first item gets (0, 5), a middle
 * item (5, 5) and the last (5, 0).
 */
package com.ralrolix.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    public final int space;

    public HorizontalSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position;

        // If the position lookup throws, outRect is left unchanged.
        try {
            position = parent.getChildAdapterPosition(view);
        } catch (Throwable e) {
            return;
        }

        // Integer division: an odd space such as 9 gives 4 on each side, so the gaps are 8.
        int halfSpace = space / 2;

        try {
            //第一个item左边不加空间
            if (position == 0) {
                outRect.left = 0;
                outRect.right = halfSpace;
            } else if (position == parent.getAdapter().getItemCount() - 1) {
                //最后一个item右边不加空间
                outRect.left = halfSpace;
                outRect.right = 0;
            } else {
                outRect.left = halfSpace;
                outRect.right = halfSpace;
            }
        } catch (Throwable e) {
            //ignore
        }
    }
}

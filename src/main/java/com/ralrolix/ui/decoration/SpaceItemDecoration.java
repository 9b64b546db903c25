/*
 * Adds space below every item except the last, so the list has no trailing gap. For example, with
 * three items and space 8, items 0 and 1 get 8 at the bottom and item 2 gets 0.
 */
package com.ralrolix.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        try {
            if (position < parent.getAdapter().getItemCount() - 1) { // 如果不是最后一个项，则添加间距
                outRect.bottom = space;
            } else {
                outRect.bottom = 0; // 最后一个项不添加间距
            }
        } catch (Throwable e) {
            // Any failure, such as a missing adapter, leaves the item with no bottom space.
            outRect.bottom = 0;
        }
    }
}

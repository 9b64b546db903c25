/*
 * Adds follow-the-bottom behaviour to a vertical linear layout for a growing list. Scroll-state
 * changes keep atBottom current: a drag clears it and each idle state recomputes it with
 * isAtBottom. After each layout, if the list was at the bottom but new content pushed it away,
 * scrollToBottom is posted; it jumps to the last item and then smooth-scrolls, and smoothScrolling
 * blocks overlapping follows. rangeListener is told about bottom proximity on scrolls, on idle
 * after a drag, and when canScrollChecker blocks following.
 */
package com.ralrolix.ui.layoutManager;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.utils.UIUtils;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmartStackLayoutManager extends LinearLayoutManager {

    /**
     * Returning false stops auto-follow after layout; a null checker means following is always
     * allowed.
     */
    public interface OnCanScrollListener { boolean canScroll(); }

    /**
     * The first value is the live proximity check and the second is the remembered atBottom flag,
     * so a listener can tell a list that is near the end from one that is following it.
     */
    public interface OnBottomRangeListener { void onRangeChanged(boolean inBottomRange, boolean followingBottom); }

    public final int edgeThresholdPx;   // 触底边缘阈值
    public final int maxScrollPx;       // 平滑滚动加速阈值（目标位置超过此值时加速）
    public boolean atBottom = false;     // 是否在底部
    /**
     * Set on a drag and cleared on the next idle, so the idle notification is sent only for
     * user-driven scrolls.
     */
    public boolean userScrolling = false;
    public final OnCanScrollListener canScrollChecker;
    public OnBottomRangeListener rangeListener;
    public RecyclerView recyclerView;
    /**
     * True between onStart and onStop of a BottomSmoothScroller; while it is set,
     * onLayoutCompleted posts no further follow.
     */
    public final AtomicBoolean smoothScrolling = new AtomicBoolean(false);
    public final AtomicBoolean relayoutGuard = new AtomicBoolean(false);

    // 缓存反射 Field 对象
    public Field reverseFlagField;
    public Field anchorFlagField;

    public SmartStackLayoutManager(Context context, OnCanScrollListener canScrollChecker) {
        super(context);
        this.edgeThresholdPx = UIUtils.dpToPx(context, 20.0F);
        this.maxScrollPx = UIUtils.dpToPx(context, 50.0F);
        this.canScrollChecker = canScrollChecker;
        try {
            // If either lookup fails, both are null and onLayoutChildren uses the plain parent layout.
            reverseFlagField = LinearLayoutManager.class.getDeclaredField("mStackFromEnd");
            reverseFlagField.setAccessible(true);
            anchorFlagField = LinearLayoutManager.class.getDeclaredField("mLastStackFromEnd");
            anchorFlagField.setAccessible(true);
        } catch (Exception e) {
            Log.e("SmartStackLayoutManager", "Reflection init failed, using default behavior", e);
            reverseFlagField = null;
            anchorFlagField = null;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // isAtBottom reads this reference without a null check, so it needs the manager attached
        // first.
        recyclerView = view;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        onDetachedFromWindow(view);
        // Removes the listener added on attach, so the detached list stops reporting to this
        // manager.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        boolean enable = canScrollChecker == null || canScrollChecker.canScroll();
        if (!enable) {
            if (rangeListener != null)
                rangeListener.onRangeChanged(isAtBottom(), atBottom);
            return;
        }
        // Auto-follow happens only when the list was last at the bottom and the content has grown
        // past it (scrollToPosition lays out again, so a list already at the bottom would loop).
        // It is posted so the scroll runs after this layout pass ends.
        if (atBottom && getItemCount() != 0 && recyclerView != null && getItemCount() > 0 && !smoothScrolling.get() && !isAtBottom()) {
            recyclerView.post(this::scrollToBottom);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int itemCount = getItemCount();
        System.currentTimeMillis();
        if (itemCount == 0) {
            super.onLayoutChildren(recycler, state);
            return;
        }

        // 反射初始化失败降级
        if (reverseFlagField == null || anchorFlagField == null) {
            super.onLayoutChildren(recycler, state);
            return;
        }
        // 守卫不会复位，只有第一次布局走下面的反射逻辑
        if (!relayoutGuard.compareAndSet(false, true)) {
            super.onLayoutChildren(recycler, state);
            return;
        }
        try {
            reverseFlagField.getBoolean(this);

            // 布局期间临时置位，布局后清除
            reverseFlagField.setBoolean(this, true);

            // 保存原值，布局后恢复
            boolean oldAnchor = anchorFlagField.getBoolean(this);

            // The parent lays out while stack-from-end is forced on, so this first pass fills from
            // the last item upward.
            super.onLayoutChildren(recycler, state);
            // Restoring both flags means later layouts, which all go straight to the parent,
            // behave as a normal top-anchored list.
            anchorFlagField.setBoolean(this, oldAnchor);
            reverseFlagField.setBoolean(this, false);
        } catch (Throwable e) {
            // Failures are only printed; the guard stays set, so the reflective path is not
            // retried.
            e.printStackTrace();
        }
    }

    public void scrollToBottom() {
        if (!(recyclerView != null && getItemCount() > 0)) return;
        int lastIndex = getItemCount() - 1;
        // Jumping first leaves only a short distance for the smooth scroll, and posting lets the
        // jump's layout finish before the scroller starts.
        recyclerView.scrollToPosition(lastIndex);
        recyclerView.post(() -> {
            final BottomSmoothScroller scroller = new BottomSmoothScroller(this, recyclerView.getContext(), lastIndex, 20);
            scroller.setTargetPosition(lastIndex);
            startSmoothScroll(scroller);
        });
    }

    public boolean isAtBottom() {
        int extent = recyclerView.computeVerticalScrollExtent();
        int offset = recyclerView.computeVerticalScrollOffset();
        int range = recyclerView.computeVerticalScrollRange();
        // Example: range 2000, extent 800 and offset 1150 give a diff of 50, which counts as
        // bottom whenever edgeThresholdPx is at least 50.
        int diff = range - extent - offset;
        return diff <= edgeThresholdPx;
    }

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (rangeListener != null) rangeListener.onRangeChanged(isAtBottom(), atBottom);
        }
    };

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            userScrolling = true;
            // Grabbing the list turns following off until the list comes to rest near the end.
            atBottom = false;
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            if (userScrolling) {
                if (rangeListener != null) rangeListener.onRangeChanged(isAtBottom(), atBottom);
            }
            userScrolling = false;
            if (recyclerView != null) {
                // Recomputed on every idle, so a smooth scroll that ends near the end turns
                // following back on.
                if (isAtBottom()) {
                    atBottom = true;
                } else {
                    atBottom = false;
                }
            }
        }
    }


    private static class BottomSmoothScroller extends LinearSmoothScroller {
        public final SmartStackLayoutManager manager;
        public final int targetPosition;
        public final float baseSpeed;

        public BottomSmoothScroller(SmartStackLayoutManager manager, Context context, int position, float baseSpeedMs) {
            super(context);
            this.manager = manager;
            this.targetPosition = position;
            this.baseSpeed = baseSpeedMs;
        }

        @Override
        public void onStart() {
            manager.smoothScrolling.set(true);
        }

        @Override
        public void onStop() {
            super.onStop();
            manager.smoothScrolling.set(false);
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Example with base speed 20 and maxScrollPx 150: index 300 gives a factor of 2 and a
            // speed of 20/2 = 10, while index 40 gives a factor of 1 and a speed of 20. Both are
            // raised to the floor of 50, so scrollToBottom always gets 50 divided by densityDpi
            // milliseconds per pixel, about 0.1 at 480 dpi.
            float factor = targetPosition > manager.maxScrollPx ? (targetPosition / (float) manager.maxScrollPx) : 1f;
            float v = Math.max(50f, baseSpeed / factor);
            return v / displayMetrics.densityDpi;
        }

        @Override
        public int getVerticalSnapPreference() {
            // Aligns the target item's bottom edge with the list's bottom edge when the scroll
            // ends.
            return SNAP_TO_END;
        }
    }
}

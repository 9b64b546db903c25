/*
 * A ConstraintLayout that, once a long-click listener is set, passes every touch event to a
 * LongPressTrigger before normal dispatch. While the trigger reports that a long press has fired,
 * the event is consumed and the children never see it. Otherwise dispatch goes on as usual. A null
 * listener removes the trigger.
 */
package io.noties.markwon.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * 解决在{@link androidx.recyclerview.widget.RecyclerView}的Item中，
 * long click与text view的list click、link click等触发时冲突的问题
 */
public class LongPressConstraintLayout extends ConstraintLayout {

    /**
     * Set only by setOnLongClickListener; while null the layout behaves like a plain
     * ConstraintLayout.
     */
    @Nullable
    private LongPressTrigger mLongPressTrigger;

    public LongPressConstraintLayout(@NonNull Context context) {
        super(context);
    }

    public LongPressConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LongPressConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mLongPressTrigger == null) {
            return super.dispatchTouchEvent(ev);
        }
        // The trigger sees each event first. Once it returns true, super is skipped, so the
        // children get none of the gesture's remaining moves or up.
        return mLongPressTrigger.onHandleLongPress(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnLongClickListener(@Nullable View.OnLongClickListener l) {
        if (l != null) {
            mLongPressTrigger = new LongPressTrigger(this, l);
        } else {
            mLongPressTrigger = null;
        }
    }
}

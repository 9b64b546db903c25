/*
 * Plays the frame animation set as this image view's background, starting it at construction if
 * the view is visible, pausing it when the view or an ancestor is hidden, and stopping it on
 * detach.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class BookAnimationView extends androidx.appcompat.widget.AppCompatImageView {

    private final AnimationDrawable mAnimationDrawable;

    public BookAnimationView(Context context) {
        this(context, null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mAnimationDrawable != null) {
            // The visibility argument belongs to changedView, which may be an ancestor, so the
            // view's own visibility is checked as well.
            if (visibility == VISIBLE && getVisibility() == VISIBLE) {
                mAnimationDrawable.start();
            } else {
                mAnimationDrawable.stop();
            }
        }
    }

    public BookAnimationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookAnimationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The background must be absent or an AnimationDrawable; any other drawable makes this
        // cast throw.
        mAnimationDrawable = (AnimationDrawable) getBackground();
        if (mAnimationDrawable != null && getVisibility() == VISIBLE) {
            mAnimationDrawable.start();
        }
    }
}

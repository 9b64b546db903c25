/*
 * Shows a centred, wrap-content loading dialog with a spinning icon and an optional message. The
 * message and cancel settings may be set before the views exist. They are kept in fields, and
 * onCreate applies them once the layout is inflated. The rotation starts in onStart and is cleared
 * in onStop, so it runs only while the dialog is shown.
 */
package com.ralrolix.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralrolix.R;

/**
 * Loading Dialog with rotating animation
 * Uses resources from common_loading_view.xml
 */
public class LoadingDialog extends Dialog {

    /**
     * Kept so a message set before onCreate is not lost; updateMessage applies it only once
     * mMessageView exists.
     */
    private String mMessage;
    private TextView mMessageView;
    private ImageView ivLoading;

    /**
     * Both default to false, so neither back nor an outside touch cancels the dialog unless a
     * caller enables it.
     */
    private boolean mCancelable = false;
    private boolean mCanceledOnTouchOutside = false;

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.loadingDialogTheme);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public LoadingDialog setMessage(String message) {
        mMessage = message;
        updateMessage();
        return this;
    }

    public LoadingDialog setMessage(int resId) {
        mMessage = getContext().getString(resId);
        updateMessage();
        return this;
    }

    private void updateMessage() {
        // Before onCreate the view is null and this does nothing, leaving onCreate to pick up
        // mMessage. A null or empty message hides the view.
        if (mMessageView != null) {
            if (mMessage == null || mMessage.isEmpty()) {
                mMessageView.setVisibility(View.GONE);
            } else {
                mMessageView.setText(mMessage);
                mMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_loading_view);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Find message view
        mMessageView = findViewById(R.id.tv_message);

        // Find loading icon
        ivLoading = findViewById(R.id.iv_loading);

        // Set initial message
        if (mMessage != null && !mMessage.isEmpty()) {
            // Unlike updateMessage, this does not hide the view for an empty message, so the
            // layout's own default visibility applies.
            mMessageView.setText(mMessage);
        }

        // Apply cancelable settings
        setCancelable(mCancelable);
        // Reapplying both stored flags here, with setCancelable just above, makes choices made
        // before the dialog was created take effect.
        setCanceledOnTouchOutside(mCanceledOnTouchOutside);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start loading animation
        if (ivLoading != null && ivLoading.getAnimation() == null) {
            // Skipped when an animation is already attached, so a repeated onStart does not stack
            // a second one. It makes one linear 360-degree turn about the icon's centre every 1000
            // ms and repeats indefinitely.
            RotateAnimation rotateAnimation = new RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            ivLoading.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop loading animation
        if (ivLoading != null) {
            // Clearing it lets the next onStart build a fresh animation, which the null check
            // there would otherwise skip.
            ivLoading.clearAnimation();
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Both overrides record the value so that onCreate can reapply it.
        super.setCancelable(cancelable);
        mCancelable = cancelable;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        mCanceledOnTouchOutside = cancel;
    }
}

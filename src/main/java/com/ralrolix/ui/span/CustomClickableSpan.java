/*
 * Clickable span that passes taps to the listener given at construction and turns off the
 * underline.
 */
package com.ralrolix.ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.ralrolix.ui.adapter.ItemClickListener;

/**
 * @des 自定义的点击响应的Span
 */
public class CustomClickableSpan extends ClickableSpan {
    public final View.OnClickListener clickListener;

    public CustomClickableSpan(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // With a null listener a tap does nothing.
        if (clickListener != null) {
            clickListener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // 去除默认的下划线和颜色变化
        ds.setUnderlineText(false);
    }
}

/*
 * Clickable span that reports each tap, together with the group it was built with, to a
 * ReferenceSpanPlugin listener.
 */
package com.ralrolix.ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 引用规则中被点击的片段
 */
public class ReferenceClickableSpan extends ClickableSpan {
    public final ReferenceSpanPlugin.OnSpanClickListener listener;
    public final ReferenceSpanGroup group;

    public ReferenceClickableSpan(ReferenceSpanPlugin.OnSpanClickListener listener, ReferenceSpanGroup group) {
        this.listener = listener;
        this.group = group;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The listener is called without a null check, so it must be non-null when a tap arrives.
        listener.onSpanClick(widget, group);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // super applies the paint's link color first; only the underline is then removed.
        super.updateDrawState(ds);
        // 去除默认的下划线
        ds.setUnderlineText(false);
    }
}

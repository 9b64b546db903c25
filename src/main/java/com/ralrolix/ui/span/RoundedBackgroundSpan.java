/*
 * Replaces the span's text with the same text drawn on a filled rounded rectangle. getSize and
 * draw both widen the text by 45 px, so those two numbers must stay equal.
 */
package com.ralrolix.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 创建圆角背景span
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    public final int backgroundColor;
    public final int textColor;
    public final float cornerRadius = 40f; // 圆角大小

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // The measured width is rounded and 45 px of padding is added: text 100.4 px wide gives
        // 145. The font metrics are not touched, so the line height stays the text's own.
        return Math.round(paint.measureText(text, start, end)) + 45;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // 绘制圆角矩形背景
        RectF rect = new RectF(x, top, paint.measureText(text, start, end) + x + 45f, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // 绘制文字
        paint.setColor(textColor);
        // The 22 px offset leaves 22 px before the text and 23 px after it inside the 45 px
        // padding; y is the baseline.
        canvas.drawText(text, start, end, x + 22f, y, paint);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
    }
}

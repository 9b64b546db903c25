/*
 * Draws a span's text shrunk inside a filled circle. getSize reserves the circle's diameter plus
 * side margins and stretches the line's font metrics to fit it. draw repeats the same sizing, so
 * the circle fills the reserved box. Both methods derive the diameter from the paint's current
 * text size, so they must keep the same formula or the circle and the reserved space drift apart.
 */
package com.ralrolix.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 创建圆形背景span
 */
public class CircleBackgroundSpan extends ReplacementSpan {
    /**
     * Fill color of the circle; draw sets it on the shared paint just before drawing the circle.
     */
    public final int backgroundColor;
    public final int textColor;

    // 尺寸参数（单位：px）
    public final int horizontalMargin = 10; // 水平外边距
    public final float verticalMargin = 5f;  // 垂直外边距

    public CircleBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        // 保存原始字号
        float originalTextSize = paint.getTextSize();

        // 计算扩展后的绘制区域尺寸
        float textWidth = paint.measureText(text, start, end);
        Paint.FontMetrics textMetrics = paint.getFontMetrics();

        // 计算所需最小正方形尺寸
        float textHeight = textMetrics.descent - textMetrics.ascent;
        // The diameter covers the larger of the unscaled text's width and height, plus the margin
        // on both sides. For text 30 wide and 40 tall: 40 + 10 = 50, then 45 after the 0.9 scale,
        // so getSize returns 45 + 20 = 65.
        float baseSize = Math.max(textHeight, textWidth) + 2 * verticalMargin;

        // 缩放原始尺寸（90%效果）
        float adjustedSize = baseSize * 0.9f;

        // 计算总宽度（圆形直径 + 左右边距）
        int totalWidth = (int) (adjustedSize + horizontalMargin * 2);

        // 动态调整行高
        if (fm != null) {
            // The stretched ascent and descent are centered on the text's own vertical middle, so
            // the line grows just enough to hold the circle; the int casts truncate toward zero.
            float centerY = (textMetrics.ascent + textMetrics.descent) / 2;
            float halfSize = adjustedSize / 2;
            fm.ascent = (int) (centerY - halfSize);
            fm.descent = (int) (centerY + halfSize);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }

        return totalWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        // 保存原始字号
        float originalTextSize = paint.getTextSize();

        // 测量文字尺寸
        float textWidth = paint.measureText(text, start, end);
        Paint.FontMetrics textMetrics = paint.getFontMetrics();
        float textHeight = textMetrics.descent - textMetrics.ascent;

        // 计算圆形尺寸（与getSize保持一致）
        float baseSize = Math.max(textHeight, textWidth) + 2 * verticalMargin;
        float adjustedSize = baseSize * 0.9f;
        float radius = adjustedSize / 2;

        // 计算绘制位置
        float centerX = x + horizontalMargin + radius;
        // Baseline y plus the mean of ascent and descent is the text's vertical middle, the same
        // center getSize used to stretch the line.
        float centerY = y + (textMetrics.ascent + textMetrics.descent) / 2;

        // 绘制圆形背景
        paint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // 设置缩小后的字号（缩小到65%）
        paint.setTextSize(originalTextSize * 0.65f);

        // 重新测量缩放后的文字尺寸
        float scaledTextWidth = paint.measureText(text, start, end);
        Paint.FontMetrics scaledMetrics = paint.getFontMetrics();
        float scaledTextHeight = scaledMetrics.descent - scaledMetrics.ascent;

        // 计算居中所需的偏移
        float textX = centerX - scaledTextWidth / 2;
        // Subtracting the scaled mean of ascent and descent puts the small glyphs' middle on the
        // circle's center.
        float textY = centerY - (scaledMetrics.ascent + scaledMetrics.descent) / 2;

        // 绘制文字
        paint.setColor(textColor);
        canvas.drawText(text, start, end, textX, textY, paint);


        // 恢复原始字号（避免影响其他绘制）
        paint.setTextSize(originalTextSize);
    }
}

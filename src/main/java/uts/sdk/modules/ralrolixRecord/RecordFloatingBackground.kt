/*
 * Draws a panel shape with rounded left corners and square right corners: first a solid fill, then
 * a border stroke shaded top to bottom by a gradient. Both shapes are rebuilt from the current
 * bounds on each draw. The alpha and the color filter apply to the fill and the border alike.
 */
package uts.sdk.modules.ralrolixRecord

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class RecordFloatingBackground(
    private val fillColor: Int,
    private val borderWidth: Float,
    private val radius: Float
): Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
    }
    private val path = Path()
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return
        }

        // Color is set before alpha because setting the color resets the paint's alpha, so
        // drawAlpha always replaces any alpha in fillColor.
        fillPaint.color = fillColor
        fillPaint.alpha = drawAlpha

        path.reset()
        // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the left corners are rounded.
        path.addRoundRect(
            RectF(bounds),
            floatArrayOf(
                radius,
                radius,
                0f,
                0f,
                0f,
                0f,
                radius,
                radius
            ),
            Path.Direction.CW
        )
        canvas.drawPath(path, fillPaint)

        // A stroke straddles its path, so insetting by half the width keeps the whole border
        // inside the bounds.
        val inset = borderWidth / 2f
        // Keeps the border's curve concentric with the fill: a radius of 12 and a width of 2 give
        // 11, and the result never drops below 0.
        val borderRadius = (radius - inset).coerceAtLeast(0f)
        borderPaint.alpha = drawAlpha
        // The gradient is rebuilt on each draw so it spans the current top and bottom edges; equal
        // x values make it vertical.
        borderPaint.shader = LinearGradient(
            0f,
            bounds.top.toFloat(),
            0f,
            bounds.bottom.toFloat(),
            Color.rgb(0xC9, 0xE2, 0xFF),
            Color.argb(0x80, 0xFF, 0xFF, 0xFF),
            Shader.TileMode.CLAMP
        )
        path.reset()
        path.addRoundRect(
            RectF(
                bounds.left + inset,
                bounds.top + inset,
                bounds.right - inset,
                bounds.bottom - inset
            ),
            floatArrayOf(
                borderRadius,
                borderRadius,
                0f,
                0f,
                0f,
                0f,
                borderRadius,
                borderRadius
            ),
            Path.Direction.CW
        )
        canvas.drawPath(path, borderPaint)
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        borderPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in the platform Drawable contract")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

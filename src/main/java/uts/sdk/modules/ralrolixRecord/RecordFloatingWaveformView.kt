/*
 * Draws nine vertical bars across the view's midline, with heights that follow a fixed pattern
 * scaled by the audio level. The setters redraw only when the state really changes. Pausing zeroes
 * the level, dims the bars and flattens them to one low height.
 */
package uts.sdk.modules.ralrolixRecord

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

internal class RecordFloatingWaveformView(context: Context): View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPattern = floatArrayOf(0.52f, 0.82f, 1f, 0.74f, 0.48f, 0.92f, 0.62f, 0.86f, 0.56f)
    private var audioLevel = 0f
    private var paused = false

    fun setPausedState(value: Boolean) {
        if (paused == value) {
            return
        }
        paused = value
        if (paused) {
            audioLevel = 0f
        }
        invalidate()
    }

    fun setAudioLevel(value: Float) {
        val target = if (paused) 0f else value.coerceIn(0f, 1f)
        // Changes under 0.01 are dropped to avoid needless redraws.
        if (kotlin.math.abs(audioLevel - target) < 0.01f) {
            return
        }
        audioLevel = target
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) {
            return
        }

        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = resources.displayMetrics.density * 1.4f
        paint.color = Color.WHITE
        paint.alpha = if (paused) 0xBC else 0xFF

        // Bar centers run from half a stroke inside the left edge to half a stroke inside the
        // right edge.
        val gap = (width - paint.strokeWidth) / (barPattern.size - 1)
        val centerY = height / 2f
        val pausedFactor = if (paused) 0.22f else 0.28f
        val levelFactor = if (paused) 0f else audioLevel * 0.72f

        for ((index, pattern) in barPattern.withIndex()) {
            // With height 40, level 1 and pattern 1, the bar is 40*(0.28+0.72)=40; level 0 gives
            // 11.2 for every bar, and paused gives 8.8.
            val barHeight = (height * (pausedFactor + levelFactor * pattern)).coerceAtLeast(paint.strokeWidth)
            val x = paint.strokeWidth / 2f + gap * index
            canvas.drawLine(x, centerY - barHeight / 2f, x, centerY + barHeight / 2f, paint)
        }
        paint.alpha = 255
    }
}

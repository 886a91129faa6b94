/*
 * Draws a row of rounded vertical bars for a voice message, colouring bars left of the playback
 * position with the progress paint and the rest with the base paint. Callers push data through the
 * setters, each of which stores the value and calls invalidate so that onDraw repaints. The
 * amplitude list is never empty, because setWaveform falls back to a built-in pattern.
 */
package com.example.shum1lov

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

class VoiceWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var amplitudes: List<Int> = defaultWaveform
    private var progressFraction: Float = 0f

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF5E5E63.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF0A84FF.toInt()
        strokeCap = Paint.Cap.ROUND
    }

    fun setWaveform(values: List<Int>) {
        // Non-positive samples are dropped, and if none remain the default pattern is used.
        amplitudes = values.filter { it > 0 }.ifEmpty { defaultWaveform }
        invalidate()
    }

    fun setProgressFraction(value: Float) {
        progressFraction = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setWaveColors(baseColor: Int, progressColor: Int) {
        basePaint.color = baseColor
        progressPaint.color = progressColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0 || amplitudes.isEmpty()) {
            return
        }

        val strokeWidth = resources.displayMetrics.density * 3f
        val gap = resources.displayMetrics.density * 3f
        basePaint.strokeWidth = strokeWidth
        progressPaint.strokeWidth = strokeWidth

        // At least 1, so the division below never divides by zero.
        val maxValue = max(1, amplitudes.maxOrNull() ?: 1)
        val centerY = height / 2f
        val maxBarHeight = height * 0.78f
        val spacing = strokeWidth + gap
        // Example at density 2: 6 px bars plus a 6 px gap give 12 px spacing, so a 600 px view
        // fits 50 bars, while a 120 px view would fit 10 and is raised to 24.
        val barsCount = max(MIN_VISIBLE_BARS, max(1, (width / spacing).toInt()))
        val contentWidth = (barsCount - 1) * spacing + strokeWidth
        val startX = (width - contentWidth) / 2f + strokeWidth / 2f
        val progressX = width * progressFraction

        for (index in 0 until barsCount) {
            // Resample the amplitudes onto the number of bars that fit the view
            val sourceIndex = ((amplitudes.size * index) / barsCount)
                .coerceIn(0, amplitudes.lastIndex)
            val normalized = amplitudes[sourceIndex].toFloat() / maxValue
            // The smallest sample still draws at 18% of maxBarHeight, and the largest at the full
            // height.
            val barHeight = (normalized * 0.82f + 0.18f) * maxBarHeight
            val x = startX + index * spacing
            val halfHeight = barHeight.coerceAtLeast(strokeWidth) / 2f
            val paint = if (x <= progressX) progressPaint else basePaint
            canvas.drawLine(x, centerY - halfHeight, x, centerY + halfHeight, paint)
        }
    }

    private companion object {
        val defaultWaveform: List<Int> = listOf(
            5, 9, 12, 8, 4, 3, 5, 6, 4, 7,
            11, 8, 5, 4, 9, 14, 10, 6, 5, 8,
            13, 18, 11, 7, 4, 5, 7, 10, 15, 12,
            8, 5, 4, 6, 9, 13
        )
        const val MIN_VISIBLE_BARS = 24
    }
}

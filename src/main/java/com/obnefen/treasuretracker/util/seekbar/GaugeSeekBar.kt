/*
 * Draws a progress gauge as two arcs on one square oval: a grey track and a progress arc in the
 * accent colour, with the same stroke width. setProgress stores a clamped value and invalidates
 * the view. onDraw recomputes the stroke and the oval from the current size on each draw, so no
 * size callback is needed.
 */
package com.obnefen.treasuretracker.util.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.obnefen.treasuretracker.R

/**
 * A gauge: a 270 degree arc filled in proportion to the progress, 0 empty and 1 full (values
 * outside are drawn clamped).
 */
class GaugeSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var progress = 0f
    private val oval = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        val accent = TypedValue()
        // With resolveRefs true, data holds the resolved colour. A theme without colorAccent falls
        // back to dark grey.
        color = if (context.theme.resolveAttribute(R.attr.colorAccent, accent, true))
            accent.data else Color.DKGRAY
    }

    fun setProgress(progress: Float) {
        // coerceIn lets NaN through, since NaN compares false to both bounds, so it is mapped to 0
        // first.
        this.progress = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = Math.min(width, height) / 10f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        // Subtracting the stroke keeps the half stroke drawn outside the oval inside the view. For
        // 200 x 200 with no padding, the stroke is 20, the size 180, left 10, and the oval spans
        // 10 to 190.
        val size = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) - stroke
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        oval.set(left, top, left + size, top + size)
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
        if (progress > 0f) canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * progress, false, progressPaint)
    }

    companion object {
        /**
         * Angles run clockwise from three o'clock. The arc starts at lower left, passes the top at
         * 270 (where progress 0.5 ends), and stops at lower right, leaving a 90 degree gap at the
         * bottom.
         */
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}

package com.obnefen.treasuretracker.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Covers what lies under it with a frosted, nearly opaque overlay, until disable() makes it
 * draw nothing.
 */
class BlurView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var isBlurEnabled = true

    fun disable() {
        isBlurEnabled = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isBlurEnabled) canvas.drawColor(Color.argb(235, 245, 245, 245))
    }
}

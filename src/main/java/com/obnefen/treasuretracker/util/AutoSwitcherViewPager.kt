package com.obnefen.treasuretracker.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that moves to the next page every interval ms, back to 0 after the last one. It
 * switches only while attached to a window and while interval is above 0.
 */
class AutoSwitcherViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    var interval: Long = 0
        set(value) {
            field = value
            restart()
        }

    private val switchHandler = Handler(Looper.getMainLooper())

    private val switcher: Runnable = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) currentItem = (currentItem + 1) % count
            switchHandler.postDelayed(this, interval)
        }
    }

    private fun restart() {
        switchHandler.removeCallbacks(switcher)
        if (interval > 0 && isAttachedToWindow) switchHandler.postDelayed(switcher, interval)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restart()
    }

    override fun onDetachedFromWindow() {
        switchHandler.removeCallbacks(switcher)
        super.onDetachedFromWindow()
    }
}

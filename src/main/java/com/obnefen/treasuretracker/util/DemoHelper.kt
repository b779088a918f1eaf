/*
 * Walks the user through a sequence of MaterialIntroView overlays, one per DemoObject, each
 * highlighting a target view with its text and shape. setDemoView stores the activity, the steps
 * and the finish callback in companion-object state, resets the index and shows the first step.
 * Each touch on an overlay dismisses it and shows the next step, or calls the finish listener
 * after the last one. setDemoView must run before showStep, because the lateinit fields are only
 * set there.
 */
package com.obnefen.treasuretracker.util

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import co.mobiwise.materialintro.prefs.PreferencesManager
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.shape.ShapeType
import co.mobiwise.materialintro.view.MaterialIntroView
import com.obnefen.treasuretracker.R

class DemoHelper {
    companion object {
        /**
         * This state is shared by every caller, so a new setDemoView call replaces any sequence
         * already running.
         */
        var listDemos = mutableListOf<DemoObject>()
        var position = 0
        lateinit var ctx: Activity
        lateinit var onFinished: FinishListener

        /**
         * The list must hold at least one step, since showStep reads index 0 straight away.
         */
        fun setDemoView(ctx: Activity, listDemos: List<DemoObject>, onFinished: FinishListener) {
            position = 0
            this.ctx = ctx
            this.listDemos.clear()
            this.listDemos.addAll(listDemos)
            this.onFinished = onFinished
            showStep()
        }


        fun showStep() {
            // Clear stored "already shown" flags so every step is displayed again
            PreferencesManager(ctx).resetAll()
            val materialIntroView =
                MaterialIntroView.Builder(ctx).enableDotAnimation(false)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(true)
                    .setShape(listDemos[position].shape)
                    .setMaskColor(ContextCompat.getColor(ctx, R.color.black_seventy_transp))
                    .setInfoText(ctx.getText(listDemos[position].string))
                    .setTarget(listDemos[position].view)
                    .enableIcon(false)
                    .setUsageId(listDemos[position].view.id.toString())
                    .show()
            // The index is advanced once the overlay is shown, so it already points at the next
            // step. With 3 steps, position is 3 after the third overlay, and the touch handler
            // then calls onFinish.
            position++
            materialIntroView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                    when (motionEvent.action) {
                        MotionEvent.ACTION_DOWN -> {
                            materialIntroView.dismiss()
                            // Each ACTION_DOWN moves forward by exactly one step.
                            if (position < listDemos.size) showStep() else onFinished.onFinish()
                        }
                    }
                    // Returning false leaves the touch event unconsumed.
                    return false
                }
            })
        }

        data class DemoObject(val view: View, val string: Int, val shape: ShapeType)

        interface FinishListener{
            fun onFinish()
        }


    }
}

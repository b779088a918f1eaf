/*
 * Shows a full-screen progress dialog from layout_progress, with a transparent background and no
 * dimming. Call ProgressView.init(ctx) first, because show dereferences the stored context. show
 * builds a new Dialog unless the current one is already showing, and returns this, so
 * ProgressView.init(ctx).show() works as one chain. The dialog only appears for an Activity that
 * is not finishing. dismiss stops the frame animation if one is set and closes the dialog.
 */
package com.pelvidor.app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.obnefen.treasuretracker.R

class ProgressView {
    private var frameAnimation: AnimationDrawable? = null
    private var dialog: Dialog? = null
    private var context: Context? = null

    fun show(): ProgressView {
        // Calling show again while visible returns early, so no second dialog is stacked.
        if (dialog?.isShowing == true) return this
        dialog = Dialog(context!!)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.layout_progress)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With dimming cleared and a transparent window background, the screen behind stays
        // visible around the progress layout.
        dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Shown only for an Activity that is not finishing, whose window can still take it.
        if (context != null && context is Activity) {
            if (!(context as Activity).isFinishing) {
                dialog!!.show()
            }
        }
        return this
    }

    fun dismiss() {
        // These null checks let dismiss be called before show without failing.
        if (frameAnimation != null) {
            frameAnimation!!.stop()
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    companion object {
        /**
         * This holds the most recent instance, and each init call replaces it.
         */
        private var instance: ProgressView? = null

        /**
         * Creates a new ProgressView bound to the given context
         *
         * @param ctx Context
         * @return ProgressView
         */
        fun init(ctx: Context): ProgressView {
            instance = ProgressView()
            instance!!.context = ctx
            return instance!!
        }
    }
}

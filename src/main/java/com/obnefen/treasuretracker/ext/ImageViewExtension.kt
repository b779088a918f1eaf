/*
 * Extensions on ImageView: one spins the view with the rotate animation at a constant rate, and
 * the other loads an image URL into the view with Glide after a delay, running on the shared
 * coroutine scope.
 */
package com.obnefen.treasuretracker.ext

import android.app.Activity
import android.content.Context
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.obnefen.treasuretracker.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun ImageView.rotateAnimation(context: Context) {
    val myAnim = AnimationUtils.loadAnimation(context, R.anim.rotate)
    val interpolator = LinearInterpolator()
    myAnim.interpolator = interpolator
    // Keeps the final rotation applied after the animation ends instead of snapping back.
    myAnim.fillAfter = true
    startAnimation(myAnim)
}

fun ImageView.setImageDelayed(act: Activity, str: String, delay: Long) {
    // Overwrites the shared top-level job, replacing any job that autoWrite or an earlier call
    // stored there.
    job = scope.launch {
        try {
            delay(delay)
        } catch (e: Exception) {
            // A cancelled delay ends the coroutine here, so no image is loaded.
            return@launch
        }
        try {
            Glide.with(act)
                    .load(str)
                    .into(this@setImageDelayed)
        } catch (e: Exception) {
        }
    }
}

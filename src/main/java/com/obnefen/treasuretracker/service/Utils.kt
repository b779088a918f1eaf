package com.obnefen.treasuretracker.service

import android.util.Log

/**
 * All service messages share one fixed tag, so they can be filtered together.
 */
fun log(msg: String) {
    Log.d("ENDLESS-SERVICE", msg)
}

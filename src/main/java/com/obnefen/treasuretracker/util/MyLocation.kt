package com.obnefen.treasuretracker.util

import android.content.Context

/**
 * The device's two-letter country code (see getMyLocation).
 */
val Context.myLocation: String
    get() = getMyLocation(this)

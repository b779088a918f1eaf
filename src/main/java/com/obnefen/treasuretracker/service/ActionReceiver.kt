package com.obnefen.treasuretracker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The notification's stop action: stops the tracking service, then finishes the active route one
 * second later, as a full route does in EndlessService.recordLocation.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("stop action received")
        EndlessService.stopAndFinishRoute(context.applicationContext)
    }
}

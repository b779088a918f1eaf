package com.obnefen.treasuretracker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnefen.treasuretracker.data.RouteRepository

/**
 * The notification's stop action: finishes the active route and stops the tracking service, as
 * the menu's stop does.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("stop action received")
        RouteRepository.getInstance(context).finisActualRoute()
        EndlessService.actionOnService(context, Actions.STOP)
    }
}

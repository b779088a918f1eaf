package com.obnefen.treasuretracker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnefen.treasuretracker.data.RouteRepository
import java.util.Timer
import java.util.TimerTask

/**
 * The notification's stop action: stops the tracking service, then finishes the active route one
 * second later on a timer, as EndlessService.fn_update does.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        log("stop action received")
        val appContext = context.applicationContext
        EndlessService.actionOnService(appContext, Actions.STOP)
        Timer().schedule(object : TimerTask() {
            override fun run() {
                RouteRepository.getInstance(appContext).finisActualRoute()
            }
        }, 1000)
    }
}

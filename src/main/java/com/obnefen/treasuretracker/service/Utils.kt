/*
 * Helpers for the service: one debug log tag, and the service state kept as its enum name under
 * "service_state" in LocalData.GENERAL preferences.
 */
package com.obnefen.treasuretracker.service

import android.content.Context
import android.util.Log
import com.pelvidor.app.data.LocalData

fun log(msg: String) {
    Log.d("ENDLESS-SERVICE", msg)
}

/**
 * The service's state is kept in the app's preferences; STOPPED until set.
 */
fun getServiceState(ctx: Context): ServiceState {
    val state = ctx.getSharedPreferences(LocalData.GENERAL, Context.MODE_PRIVATE).getString("service_state", null)
    return if (state == null) ServiceState.STOPPED else ServiceState.valueOf(state)
}

fun setServiceState(ctx: Context, state: ServiceState) {
    // apply writes to disk later, but getServiceState in the same process sees the new value at
    // once.
    ctx.getSharedPreferences(LocalData.GENERAL, Context.MODE_PRIVATE).edit().putString("service_state", state.name).apply()
}

/*
 * Helpers for a recorded route. The distance is computed by summing straight-line gaps between
 * consecutive points. The stored distance and the duration are formatted into text. Both values
 * feed an edit dialog that can rename the route and, after a confirmation dialog, delete it.
 */
package com.obnefen.treasuretracker.ext

import android.content.Context
import android.location.Location
import android.util.Log
import android.view.View

import com.pelvidor.app.util.Dialog
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.models.NewRoute

fun NewRoute.showRouteDialog(context: Context) {
    Dialog.init(context)
            .title(R.string.edit_route_title)
            .description(
                    context.getString(
                            R.string.route_dialog_description,
                            getDistance(context),
                            getTimeDuration(context)
                    )
            )
            .positiveButtonText(R.string.done)
            .setRoute(this)
            .showClose()
            .negativeButtonText(if (end_time > 0L) R.string.delete else -1)
            .setInput(
                    name,
                    object : Dialog.OnNameSubmit {
                        override fun nameSubmit(name: String) {
                            // Renaming is keyed by start_time, while deletion below is keyed by
                            // id.
                            RouteRepository.getInstance(context).renameRoute(start_time, name)
                        }
                    }
            )
            .negativeButtonClick(
                    object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // A second dialog asks for confirmation, and the route is deleted only
                            // from its positive button.
                            Dialog.init(context)
                                    .title(context.getString(R.string.delete) + " " + name)
                                    .description(R.string.sure_question)
                                    .positiveButtonText(R.string.yes)
                                    .negativeButtonText(R.string.cancel)
                                    .positiveButtonClick(
                                            object : View.OnClickListener {
                                                override fun onClick(p0: View?) {
                                                    RouteRepository.getInstance(context).deleteRoute(id)
                                                }
                                            }
                                    )
                                    .build()
                        }
                    }
            )
            .build()
}

fun NewRoute.calculateDistance(): Int {
    Log.d("distanceRoute", "init")
    var distance = 0f
    // A list with fewer than two points runs no iterations and yields 0.
    for (i in 1 until location_list.size) {
        // Only latitude and longitude are copied into the Location objects; the provider string is
        // just a label.
        val l0 = Location("this")
        l0.longitude = location_list[i - 1].longitude
        l0.latitude = location_list[i - 1].latitude
        val l1 = Location("this")
        l1.longitude = location_list[i].longitude
        l1.latitude = location_list[i].latitude
        distance += l0.distanceTo(l1)
    }

    Log.d("distanceRoute", "distance: " + distance)
    // Fractional meters are dropped by the conversion to Int.
    return distance.toInt()
}

fun NewRoute.getDistance(ctx: Context): String {
    // Reads the stored distance field rather than calling calculateDistance. For example, 1500
    // gives "1.50" kilometers, while exactly 1000 stays in meters. The decimal separator follows
    // the default locale.
    if (distance > 1000) {
        return (String.format("%.2f", distance / 1000f) + " " + ctx.getString(R.string.kilometers))
    } else {
        return (distance.toString() + " " + ctx.getString(R.string.meters))
    }
}

fun NewRoute.getTimeDuration(ctx: Context): String {
    // An unfinished route is measured up to now; its end_time stays unset.
    val end = if (end_time <= 0L) System.currentTimeMillis() else end_time
    // Worked example: 3,725,000 ms is 3725 s, which is 62 minutes, so the output is "1h 2m".
    val sec = (end - start_time) / 1000
    if (sec < 60) {
        return (sec.toInt().toString() + " " + ctx.getString(R.string.seconds))
    } else {
        val minutes = sec / 60
        if (minutes < 60) {
            return (minutes.toInt().toString() + " " + ctx.getString(R.string.minutes))
        } else {
            val hours = (minutes / 60).toInt()
            // This is the remainder after the whole hours are removed: 62 - 1*60 = 2.
            val residueM = (minutes - hours * 60).toInt()
            return (hours.toString() + "h " + residueM + "m")
        }
    }
}

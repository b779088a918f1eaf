/*
 * Turns an epoch-millisecond timestamp into display text. Recent past times become relative
 * phrases from string and plural resources. Older or future times are formatted as dates with the
 * shared SimpleDateFormat objects, which use the default locale and time zone.
 */
package com.obnefen.treasuretracker.ext

import android.content.Context

import com.obnefen.treasuretracker.R

import java.text.SimpleDateFormat

private const val MINUTE_MILLIS: Long = 60 * 1000
private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
private const val DAY_MILLIS = 24 * HOUR_MILLIS
private const val SECOND_MILLIS: Long = 1000
/**
 * A year is taken as 365 days, with leap days ignored.
 */
private const val YEAR_MILLIS = 365 * DAY_MILLIS
val sdfHours: SimpleDateFormat = SimpleDateFormat("EEE, d MMM HH:mm")
val sdfYearHours: SimpleDateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm")
val sdf: SimpleDateFormat = SimpleDateFormat("EEE, d MMM")
val sdfYear: SimpleDateFormat = SimpleDateFormat("EEE, d MMM yyyy")

fun Long.getTimeAgo(ctx: Context, showHours: Boolean = true): String? {
    val now = System.currentTimeMillis()
    if (this > now) {
        // Timestamps in the future skip the relative phrases and show the full date with the year.
        return if (showHours) sdfYearHours.format(this) else sdfYear.format(this)
    } else if (this < 0) {
        return null
    }

    // Ranges are half-open, so each diff falls into exactly one bucket: 150,000 ms gives 2 minutes
    // ago, and 90,000,000 ms (25 hours) gives yesterday.
    return when (val diff: Long = now - this) {
        in 0..<MINUTE_MILLIS -> ctx.getString(R.string.time_just_now)
        in MINUTE_MILLIS..<HOUR_MILLIS -> {
            // Integer division truncates, so 119 seconds counts as 1 minute.
            val diffMin = (diff / MINUTE_MILLIS).toInt()
            ctx.resources
                .getQuantityString(R.plurals.time_minutes_ago, diffMin, diffMin)
        }
        in HOUR_MILLIS..<DAY_MILLIS -> {
            val diffHour = (diff / HOUR_MILLIS).toInt()
            ctx.resources
                .getQuantityString(R.plurals.time_hours_ago, diffHour, diffHour)
        }
        in DAY_MILLIS..<(DAY_MILLIS * 2) -> ctx.getString(R.string.time_yesterday)
        in (2 * DAY_MILLIS)..<YEAR_MILLIS ->
            if (showHours) sdfHours.format(this) else sdf.format(this)
        else -> if (showHours) sdfYearHours.format(this) else sdfYear.format(this)
    }

}

/*
 * Checks the text helpers behind route rows and dialogs: relative start times, distances and
 * durations, plus the space-separated "lat_lng" string that stores a route's points and the
 * distance summed over its legs. Each test builds inputs from the current clock or from NewRoute
 * values and compares the exact string or number returned.
 */
package com.obnefen.treasuretracker.routes

import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.data.models.NewLatLngConverter
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.ext.calculateDistance
import com.obnefen.treasuretracker.ext.getDistance
import com.obnefen.treasuretracker.ext.getTimeAgo
import com.obnefen.treasuretracker.ext.getTimeDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat

/** The formats the routes list and dialogs show, and the point list's storage form. */
class FormatRulesTest : AppTest() {
    private val minute = 60_000L
    private val day = 24 * 60 * minute

    @Test
    fun timeAgoBuckets() {
        // The clock is read once, so ago and date subtract from the same instant and the expected
        // date string matches the one getTimeAgo formats.
        val now = System.currentTimeMillis()
        fun ago(ms: Long, hours: Boolean = true) = (now - ms).getTimeAgo(app, hours)
        fun date(pattern: String, ms: Long) = SimpleDateFormat(pattern).format(now - ms)
        assertEquals("Just now", ago(0))
        assertEquals("1 minute ago", ago(minute))
        assertEquals("59 minutes ago", ago(59 * minute))
        assertEquals("1 hour ago", ago(60 * minute))
        assertEquals("23 hours ago", ago(23 * 60 * minute))
        assertEquals("Yesterday", ago(day))
        // From two days back the words give way to a date, and the hours flag decides whether
        // HH:mm is appended; a year back adds yyyy to the pattern.
        assertEquals(date("EEE, d MMM HH:mm", 2 * day), ago(2 * day))
        assertEquals(date("EEE, d MMM", 2 * day), ago(2 * day, false))
        assertEquals(date("EEE, d MMM yyyy HH:mm", 365 * day), ago(365 * day))
        assertEquals(date("EEE, d MMM yyyy", 365 * day), ago(365 * day, false))
        // A time a day in the future also takes the full dated form with the year, not "Just now".
        assertEquals(date("EEE, d MMM yyyy HH:mm", -day), ago(-day))
        // A negative timestamp yields null instead of text.
        assertNull((-5L).getTimeAgo(app))
    }

    @Test
    fun distanceAndDurationFormats() {
        // Start is 1,000,000 ms and the end is start plus seconds × 1000, so the measured duration
        // is exactly the given seconds.
        fun route(distance: Int = 0, seconds: Long = 0) = NewRoute("r", "u", 1_000_000, "r", 1_000_000 + seconds * 1000, distance = distance)
        // Up to 1000 the distance stays in metres, while 1500 becomes kilometres with two
        // decimals.
        assertEquals("1000 m", route(distance = 1000).getDistance(app))
        assertEquals("1.50 km", route(distance = 1500).getDistance(app))
        assertEquals("59 seconds", route(seconds = 59).getTimeDuration(app))
        // The plural is not adjusted: 60 s reads "1 minutes".
        assertEquals("1 minutes", route(seconds = 60).getTimeDuration(app))
        assertEquals("59 minutes", route(seconds = 3599).getTimeDuration(app))
        // 125 minutes splits into 2 hours and 5 minutes.
        assertEquals("2h 5m", route(seconds = 125 * 60).getTimeDuration(app))
        // An end_time of 0 marks an open route, so its duration runs to now: 90 s gives "1
        // minutes", and formatting leaves end_time at 0.
        val open = NewRoute("o", "u", System.currentTimeMillis() - 90_000, "o", 0)
        assertEquals("1 minutes", open.getTimeDuration(app))
        assertEquals(0L, open.end_time)
    }

    @Test
    fun pointListRoundTripDropsBadEntriesAndDistanceSumsLegs() {
        val points = listOf(LatLng(1.5, 2.0), LatLng(-3.25, 4.125))
        val text = NewLatLngConverter.convertRouteToString(points)
        // Each point is written as "lat_lng" followed by a space, so the text ends in a trailing
        // space, and parsing it returns the same list.
        assertEquals("1.5_2.0 -3.25_4.125 ", text)
        assertEquals(points, NewLatLngConverter.convertStringToRoute(text))
        assertEquals("", NewLatLngConverter.convertRouteToString(null))
        // Only "7_8_9" survives, and it keeps its first two numbers; non-numeric, single-value,
        // empty and bare-underscore entries are skipped.
        assertEquals(listOf(LatLng(7.0, 8.0)),
            NewLatLngConverter.convertStringToRoute("x_1.0 1.0 2.0_y  7_8_9 _"))
        assertTrue(NewLatLngConverter.convertStringToRoute("").isEmpty())

        // All points lie on longitude 0, so each leg is a pure latitude step.
        fun distance(vararg lats: Double) = NewRoute("r", "u", 0, "r", location_list = lats.map { LatLng(it, 0.0) }).calculateDistance()
        assertEquals(0, distance())
        // A single point has no leg, so the distance is 0.
        assertEquals(0, distance(10.0))
        // A step of 0.001° latitude counts as 110 m, yet two such legs give 221 rather than 220,
        // so the legs are summed before the result becomes whole metres.
        assertEquals(110, distance(0.0, 0.001))
        assertEquals(221, distance(0.0, 0.001, 0.002))
    }
}

/*
 * Opens the settings screen through the drawer for a new user with two routes. It checks that the
 * controls write to LocalData and that the plan block reads the user's limits and usage. The map
 * style picked here is checked again on the map screen, and the frequency bands are checked
 * against the battery and satellite hint strings.
 */
package com.obnefen.treasuretracker.plans

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.routes.app
import com.obnefen.treasuretracker.routes.db
import com.obnefen.treasuretracker.routes.drawer
import com.obnefen.treasuretracker.routes.newUser
import com.obnefen.treasuretracker.routes.startMain
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.pelvidor.app.data.LocalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J11: the settings screen stores the map style and the tracking frequency and shows the plan. */
class SettingsTest : AppTest() {
    private fun openSettings(): MainActivity {
        val user = newUser()
        // Two routes of the user, so the plan reads 2 of 5 routes.
        listOf(1L, 2L).forEach { db.routesDao().insert(NewRoute("${user.id}-$it", user.id, it, "R$it", it + 1)) }
        return startMain().also {
            it.drawer(R.id.nav_settings)
            idleFor(0)
        }
    }

    @Test
    fun settingsStoreMapStyleAndFrequencyAndShowThePlan() {
        val main = openSettings()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

        main.findViewById<View>(R.id.map4).performClick()
        // The fourth style is stored as 3, and only its box is checked.
        assertEquals(3, LocalData.getMapType(app))
        assertEquals(listOf(false, false, false, true, false, false),
            listOf(R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6)
                .map { main.findViewById<CheckBox>(it).isChecked })

        val seekBar = main.findViewById<SeekBar>(R.id.sbFreq)
        assertEquals(15, seekBar.progress)
        seekBar.progress = 30
        // The listener's stop callback is invoked by hand, as the end of a drag would invoke it,
        // before the stored frequency is read.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals("30 seconds", text(R.id.tvSeconds))
        assertEquals(30, LocalData.getTrackingFrequency(app))

        assertEquals("3.51\nPrivacy policy", text(R.id.tacText))
        main.findViewById<View>(R.id.tacText).performClick()
        val policy = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(main.getString(R.string.privacy_policy_url), policy.dataString)

        assertEquals("0/10", text(R.id.tvTreasuresCount))
        assertEquals("2/5", text(R.id.tvRoutesCount))
        // Counts read used/limit: no finds out of 10, 2 of 5 routes, which is 40%, and a 1 Km
        // radius.
        assertEquals("40%", text(R.id.tvRoutesPerc))
        assertEquals("1 Km", text(R.id.tvRadiusCount))
        main.findViewById<View>(R.id.infoRoutes).performClick()
        assertEquals(main.getString(R.string.route_plan_info) + main.getString(R.string.plan_info),
            ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.tv_dialog_message).text.toString())

        main.findViewById<View>(R.id.bUpgrade).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SalesDialog)

        // Back on the map, the chosen style shows.
        main.drawer(R.id.nav_map)
        idleFor(0)
        var map: GoogleMap? = null
        // The map comes through the async callback, and the check waits until it has arrived.
        main.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idleUntil { map != null }
        // The stored style 3 shows as the hybrid map type.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map!!.mapType)
    }

    @Test
    fun frequencyBandsPickTheBatteryAndSatelliteHints() {
        val main = openSettings()
        val seekBar = main.findViewById<SeekBar>(R.id.sbFreq)
        // Seconds map to bands: 5 to 15 give 1, 16 to 26 give 2, 27 to 37 give 3, 38 to 48 give 4,
        // and 49 and 60 give 5, so each pair tests a band's edges. The battery hint uses the band
        // and the satellite hint its mirror, 6 - band, so 60 s shows battery_status_5 and
        // satellite_status_1.
        val bands = mapOf(60 to 5, 5 to 1, 15 to 1, 16 to 2, 26 to 2, 27 to 3, 37 to 3, 38 to 4, 48 to 4, 49 to 5)
        bands.forEach { (seconds, band) ->
            seekBar.progress = seconds
            // getIdentifier returns 0 for a missing name, and getString then throws, so a band
            // without its string fails the test.
            val battery = main.getString(main.resources.getIdentifier("battery_status_$band", "string", main.packageName))
            val satellite = main.getString(main.resources.getIdentifier("satellite_status_${6 - band}", "string", main.packageName))
            assertEquals("$seconds s", battery, main.findViewById<TextView>(R.id.tvBatteryStatus).text.toString())
            assertEquals("$seconds s", satellite, main.findViewById<TextView>(R.id.tvSatelliteStatus).text.toString())
        }
    }
}

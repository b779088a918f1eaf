/*
 * Robolectric tests that drive the treasure details screen through a treasure's whole life. The
 * main screen's floating button opens an empty form, and saving it stores a treasure that becomes
 * server-synced. Tapping the user's own map marker reopens the treasure for an edit. The delete
 * button asks for confirmation, then removes the treasure locally and on the backend. The second
 * test checks what stands in front of the button: the fine location permission and the plan's
 * treasure limit. signIn runs first in each test because it sets me.
 */
package com.obnefen.treasuretracker.treasures

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Switch
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TreasureDetailsTest : TreasuresTest() {

    /**
     * Checks that the captured intent targets the details activity before building it, so a wrong
     * navigation fails here. setup() then takes the activity through create, start and resume.
     */
    private fun open(intent: Intent): TreasureDetailsActivity {
        assertEquals(TreasureDetailsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TreasureDetailsActivity::class.java, intent).setup().get()
    }

    private fun TreasureDetailsActivity.name() = findViewById<EditText>(R.id.etTreasureName)

    /**
     * Waits for a marker at the home latitude, then fires the map's info-window click on the first
     * such marker, as a tap would. The activity that click starts is returned through open.
     */
    private fun MainActivity.openOwnMarker(): TreasureDetailsActivity {
        val map = mapOf(this)
        idleUntil { map.markers.any { it.position.latitude == home.latitude } }
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.first { it.position.latitude == home.latitude })
        return open(shadowOf(this).nextStartedActivity)
    }

    @Test
    fun createEditAndDeleteATreasure() {
        signIn("t2-create")
        locate()
        val main = startMain()
        main.findViewById<View>(R.id.fab).performClick()
        val details = open(shadowOf(main).nextStartedActivity)
        // A new treasure has nothing to delete, so the delete button is hidden. It shows only when
        // an existing treasure is edited.
        assertEquals(View.GONE, details.findViewById<View>(R.id.bDeleteTreasure).visibility)
        // The padded name is expected back trimmed, as "Silver ring".
        details.name().setText(" Silver ring ")
        details.findViewById<EditText>(R.id.etTreasureDescription).setText("By the old oak")
        details.findViewById<RatingBar>(R.id.rbTreasureRating).rating = 4f
        details.findViewById<Switch>(R.id.swTreasurePublic).isChecked = true
        details.findViewById<View>(R.id.bSaveTreasure).performClick()
        assertTrue(details.isFinishing)
        // Saving finishes the screen at once, but the sync runs later. The test waits until
        // exactly one treasure exists and it has isServerSync set.
        idleUntil { treasures.getMyTreasures(me).singleOrNull()?.isServerSync == true }
        val saved = treasures.getMyTreasures(me).single()
        assertTrue(saved.id.startsWith("$me-"))
        assertEquals(listOf("Silver ring", "By the old oak", 4.0, true, home.latitude, home.longitude),
            listOf(saved.name, saved.description, saved.rating, saved.isPublic, saved.latitude, saved.longitude))

        val edit = main.openOwnMarker()
        assertEquals("Silver ring", edit.name().text.toString())
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.bDeleteTreasure).visibility)
        edit.name().setText("Gold ring")
        edit.findViewById<View>(R.id.bSaveTreasure).performClick()
        idleUntil { treasures.getMyTreasures(me).single().let { it.name == "Gold ring" && it.isServerSync } }
        // The edit keeps the same id, so it updates the treasure rather than adding one. The
        // backend's lookup by that id must then return the new name.
        assertEquals(saved.id, treasures.getMyTreasures(me).single().id)
        assertTrue(get(backend.url + "prod/treasure?id=${saved.id}&userId=$me").body()!!.string().contains("Gold ring"))

        val delete = main.openOwnMarker()
        delete.findViewById<View>(R.id.bDeleteTreasure).performClick()
        assertEquals(delete.getString(R.string.delete), dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.b_dialog_positive).performClick()
        idleUntil { delete.isFinishing }
        assertTrue(treasures.getMyTreasures(me).isEmpty())
        // After the confirmed delete, the backend answers 404 for the same id.
        assertEquals(404, get(backend.url + "prod/treasure?id=${saved.id}&userId=$me").code())
    }

    @Test
    fun theFabNeedsTheLocationPermissionAndStopsAtTheTreasureLimit() {
        // maxTreasures = 2, with one treasure already stored, leaves room for exactly one more.
        signIn("t2-limit", maxTreasures = 2)
        treasure("first", home.latitude)
        val main = startMain()
        val fab = main.findViewById<View>(R.id.fab)
        // No location permission is granted yet, so the click shows the error dialog and starts
        // nothing.
        fab.performClick()
        assertEquals(main.getString(R.string.error), dialogTitle())
        assertNull(shadowOf(main).nextStartedActivity)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fab.performClick()
        assertEquals(TreasureDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The second treasure reaches the limit of 2. The button then shows the maximum-reached
        // dialog, and that dialog's positive button opens the SalesDialog.
        treasure("second", home.latitude)
        fab.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.maximum_reached_title), dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.b_dialog_positive).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SalesDialog)
    }
}

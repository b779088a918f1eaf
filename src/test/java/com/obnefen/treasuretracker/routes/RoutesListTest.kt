/*
 * Exercises the routes screen opened from the drawer. It checks each row's name, relative start,
 * duration, distance and treasure count, the selection switch, and the route dialog with its map
 * preview, rename and delete confirmation. It also covers a recording row (bold "active now", no
 * delete) rebound for a finished route, leaving the screen before its list loads without a crash
 * or stacked views, and the name dialog's empty-name rule. Rows are read through the
 * RecyclerView's view holders once idleUntil lets the load finish.
 */
package com.obnefen.treasuretracker.routes

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.events.UpdateListRoutesEvent
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.Treasure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.pelvidor.app.util.Dialog
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.greenrobot.eventbus.EventBus
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J9: the routes list shows a route's facts, its switch and its dialog (map preview, rename, delete). */
class RoutesListTest : AppTest() {
    @Test
    fun listShowsTheRouteAndItsDialogRenamesAndDeletes() {
        val user = newUser()
        // The end is 2 h ago and the start 5 minutes before it, giving "2 hours ago" and "5
        // minutes".
        val end = System.currentTimeMillis() - 2 * 3_600_000L
        val start = end - 5 * 60_000L
        db.routesDao().insert(NewRoute("${user.id}-1", user.id, start, "Coast path", end,
            location_list = listOf(LatLng(50.0, -4.0), LatLng(50.001, -4.0))))
        // The find belongs to another user, at the route's first point, with a time in seconds one
        // minute after the start. The row counts it as 1 and the preview draws it as the one
        // marker.
        db.treasureDao().insert(Treasure("other-1", "other", (start + 60_000) / 1000, 50.0, -4.0, name = "Coin"))
        val main = startMain()

        main.drawer(R.id.nav_routes)
        idleFor(0)
        val list = main.findViewById<RecyclerView>(R.id.routesRecyclerView)
        (list.parent as View).run { assertTrue(isClickable && background != null) }
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        fun row() = list.findViewHolderForAdapterPosition(0)!!.itemView
        fun text(id: Int) = row().findViewById<TextView>(id).text.toString()
        assertEquals("Coast path", text(R.id.tvName))
        assertEquals("2 hours ago", text(R.id.tvStart))
        assertEquals("5 minutes", text(R.id.tvDuration))
        // A 0.001° latitude step gives 111 m.
        assertEquals("111 m", text(R.id.tvDistance))
        assertEquals("1", text(R.id.tvNTreasures))

        // Clicking the switch clears isSelected on the stored route.
        row().findViewById<Switch>(R.id.sw).performClick()
        assertFalse(db.routesDao().getRoute(start).isSelected)

        row().findViewById<View>(R.id.mainLayout).performClick()
        // dialog is reused later for the delete confirmation.
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val preview = dialog.findViewById<MapView>(R.id.mapView)
        assertEquals(View.VISIBLE, preview.visibility)
        var map: GoogleMap? = null
        preview.getMapAsync { map = it }
        idleUntil { map != null }
        // The preview draws the route as one polyline of its 2 points, plus a single marker for
        // the find.
        assertEquals(2, map!!.polylines.single().points.size)
        assertEquals(1, map!!.markers.size)
        dialog.findViewById<EditText>(R.id.et_input).setText("Cliff walk")
        dialog.findViewById<View>(R.id.b_dialog_positive).performClick()
        assertEquals("Cliff walk", db.routesDao().getRoute(start).name)
        idleUntil { text(R.id.tvName) == "Cliff walk" }

        row().findViewById<View>(R.id.mainLayout).performClick()
        // The route dialog's negative button asks for deletion, opening a confirmation titled
        // "Delete" plus the name.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.b_dialog_negative).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete Cliff walk", dialog.findViewById<TextView>(R.id.tv_dialog_title).text)
        dialog.findViewById<View>(R.id.b_dialog_positive).performClick()
        assertTrue(runBlocking { db.routesDao().getAllRoutes() }.isEmpty())
        // An empty list shows llNoRoutes.
        idleUntil { main.findViewById<View>(R.id.llNoRoutes).visibility == View.VISIBLE }
    }

    @Test
    fun aRecordingRouteOffersNoDeleteAndItsRowIsRestyledForAFinishedOne() {
        val user = newUser()
        val now = System.currentTimeMillis()
        // An end time of -1 is shown as recording; this route starts later, so it takes position
        // 0.
        db.routesDao().insert(NewRoute("${user.id}-2", user.id, now - 60_000, "Recording", -1))
        db.routesDao().insert(NewRoute("${user.id}-1", user.id, now - 3_600_000, "Done", now - 3_000_000))
        val main = startMain()
        main.drawer(R.id.nav_routes)
        idleFor(0)
        val list = main.findViewById<RecyclerView>(R.id.routesRecyclerView)
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!
        val duration = row.itemView.findViewById<TextView>(R.id.tvDuration)
        // The finished row's duration colour is the reference for the rebound row.
        val plainColor = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvDuration).currentTextColor
        assertEquals(main.getString(R.string.active_now), duration.text.toString())
        assertEquals(Typeface.BOLD, duration.typeface.style)

        row.itemView.findViewById<View>(R.id.mainLayout).performClick()
        // A recording route's dialog hides its delete button.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.b_dialog_negative).visibility)

        // The row is recycled for the finished route.
        list.adapter!!.bindViewHolder(row, 1)
        // 3,600,000 − 3,000,000 ms is 600,000 ms, which is 10 minutes.
        assertEquals("10 minutes", duration.text.toString())
        assertEquals(plainColor, duration.currentTextColor)
        // An unset typeface counts as normal.
        assertEquals(Typeface.NORMAL, duration.typeface?.style ?: Typeface.NORMAL)
    }

    @Test
    fun leavingTheRoutesBeforeTheyLoadReplacesTheScreenAndKeepsTheAppUp() {
        newUser()
        val main = startMain()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions thrown on this thread during the switch are collected instead of ending the
        // run, and the handler is restored at 438.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val frame = main.findViewById<ViewGroup>(R.id.content_frame)
        main.drawer(R.id.nav_routes)
        main.supportFragmentManager.executePendingTransactions()
        // The routes screen replaces the frame's content instead of stacking.
        assertEquals(1, frame.childCount)
        // The progress dialog shown while the routes load must be gone once the screen is left.
        val progress = ShadowDialog.getLatestDialog()
        main.drawer(R.id.nav_map)
        main.supportFragmentManager.executePendingTransactions()
        idleFor(0)
        // A late list-update event, posted after the routes screen is gone, must not crash.
        EventBus.getDefault().post(UpdateListRoutesEvent())
        idleFor(0)
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), crashes)
        assertFalse(progress.isShowing)
        assertEquals(1, frame.childCount)

        // A finishing screen shows no progress dialog.
        val shown = ShadowDialog.getShownDialogs().size
        main.finish()
        // On a finishing activity, showProgressDialog adds no shown dialog.
        main.showProgressDialog()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theNameDialogRefusesAnEmptyName() {
        // A bare AppCompatActivity is enough to host the Dialog builder.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var saved: String? = null
        Dialog.init(activity).positiveButtonText("Save").setInput("Walk", object : Dialog.OnNameSubmit {
            override fun nameSubmit(name: String) { saved = name }
        }).build()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.findViewById<EditText>(R.id.et_input)
        val field = dialog.findViewById<TextInputLayout>(R.id.ti_input)
        val save = dialog.findViewById<View>(R.id.b_dialog_positive)
        assertEquals("Walk", input.text.toString())
        // Clearing the text disables Save and sets the mandatory error; new text lifts both.
        input.setText("")
        assertFalse(save.isEnabled)
        assertEquals(activity.getString(R.string.mandatory), field.error)
        input.setText("Hill")
        assertTrue(save.isEnabled)
        assertNull(field.error)
        save.performClick()
        // Save passes the current text to nameSubmit and dismisses the dialog.
        assertEquals("Hill", saved)
        assertFalse(dialog.isShowing)
    }
}

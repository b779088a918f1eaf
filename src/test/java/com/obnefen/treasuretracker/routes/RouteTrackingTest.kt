/*
 * Follows route recording through MainActivity's menu, EndlessService and RouteRepository. A menu
 * tap sends a START intent, which the test hands to a Robolectric-built service. The service takes
 * fixes from the shadow LocationManager at the set frequency and adds them to the open route. STOP
 * ends tracking, and a dialog then saves the route under a name or discards it. Further tests
 * cover the plan's route limit, the notification's stop action, a STOP sent to a service restarted
 * with a null intent, and closing several open routes at once.
 */
package com.obnefen.treasuretracker.routes

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obnefen.treasuretracker.AppTest
import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.service.Actions
import com.obnefen.treasuretracker.service.EndlessService
import com.obnefen.treasuretracker.service.ServiceState
import com.obnefen.treasuretracker.service.getServiceState
import com.obnefen.treasuretracker.service.setServiceState
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.pelvidor.app.data.LocalData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J8: a route is started from the menu, recorded by the service and saved under a new name. */
class RouteTrackingTest : AppTest() {
    /**
     * A getter, so each use takes the shadow of the current application's LocationManager.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Only latitude varies between fixes; 51.5 to 51.501 is the 0.001° step that the saved route
     * reports as 111 m at 234.
     */
    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = -0.12; accuracy = 5f; time = System.currentTimeMillis()
    }

    /**
     * Drains the started-service queue until an intent with the action appears. The sequence ends
     * at the first null, so first throws if none matches, and skipped intents are consumed.
     */
    private fun nextService(action: Actions): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.action == action.name }

    /**
     * single() fails unless exactly one route is open.
     */
    private fun openPoints() = db.routesDao().getActualRoute().single().location_list.size

    @Test
    fun startRecordsAtTheSetFrequencyThenStopSavesUnderANewName() {
        newUser()
        // The idle steps below show the unit: no second point after 9,000 ms, but one after 10,000
        // ms.
        LocalData.setTrackingFrequency(app, 10)
        gps.simulateLocation(fix(51.5))
        val main = startMain()

        shadowOf(main).clickMenuItem(R.id.nav_start_location)
        val service = Robolectric.buildService(EndlessService::class.java, nextService(Actions.START)).create().startCommand(0, 1)
        // Running the pending tasks records the current fix at once, giving one point.
        idleFor(0)
        assertEquals(1, openPoints())
        gps.simulateLocation(fix(51.501))
        idleFor(9_000)
        assertEquals(1, openPoints())
        idleFor(1_000)
        assertEquals(2, openPoints())

        shadowOf(main).clickMenuItem(R.id.nav_stop_location)
        service.withIntent(nextService(Actions.STOP)).startCommand(0, 2)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(gps.locationUpdateListeners.isEmpty())
        // With the listeners removed, this fix and 20 s more add nothing, so the saved route keeps
        // 2 points.
        gps.simulateLocation(fix(51.502))
        idleFor(20_000)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.save_route_title), dialog.findViewById<TextView>(R.id.tv_dialog_title).text)
        dialog.findViewById<EditText>(R.id.et_input).setText("Morning walk")
        dialog.findViewById<View>(R.id.b_dialog_positive).performClick()
        val route = runBlocking { db.routesDao().getAllRoutes() }.single()
        assertEquals("Morning walk", route.name)
        assertEquals(2, route.location_list.size)
        assertEquals(111, route.distance)
        assertTrue(route.end_time > 0)
    }

    @Test
    fun stopThenDontSaveDiscardsTheRoute() {
        newUser()
        val main = startMain()
        RouteRepository.getInstance(app).startRoute()

        shadowOf(main).clickMenuItem(R.id.nav_stop_location)
        // The negative button discards: no saved route and no open one remain.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.b_dialog_negative).performClick()
        assertTrue(runBlocking { db.routesDao().getAllRoutes() }.isEmpty())
        assertTrue(db.routesDao().getActualRoute().isEmpty())
    }

    @Test
    fun theRouteLimitOpensTheMaximumReachedDialog() {
        // The plan allows one route and one already exists, so Start is refused.
        val user = newUser(maxRoutes = 1)
        db.routesDao().insert(NewRoute("${user.id}-1", user.id, 1_000, "Old", 2_000))
        val main = startMain()

        shadowOf(main).clickMenuItem(R.id.nav_start_location)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.maximum_reached_title), dialog.findViewById<TextView>(R.id.tv_dialog_title).text)
        assertTrue(dialog.findViewById<TextView>(R.id.tv_dialog_message).text.contains("routes"))
        // No service was started for the refused request.
        assertNull(shadowOf(app).nextStartedService)
        dialog.findViewById<View>(R.id.b_dialog_positive).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is SalesDialog)
    }

    @Test
    fun theNotificationStopActionStopsTheServiceThenFinishesTheRoute() {
        newUser()
        gps.simulateLocation(fix(51.5))
        val main = startMain()
        // The running-service list is set by hand around start and stop, so code that asks the
        // ActivityManager sees the service as running only while it is.
        val running = shadowOf(app.getSystemService(ActivityManager::class.java))
        EndlessService.actionOnService(app, Actions.START)
        val service = Robolectric.buildService(EndlessService::class.java, nextService(Actions.START)).create().startCommand(0, 1)
        running.setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, EndlessService::class.java) }))
        idleFor(0)
        assertEquals(1, openPoints())

        // The foreground notification carries a single action; sending its PendingIntent leads to
        // the STOP intent taken at 280.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
        stop.send()
        idleFor(0)
        service.withIntent(nextService(Actions.STOP)).startCommand(0, 2)
        running.setServices(emptyList())
        assertEquals(ServiceState.STOPPED, getServiceState(app))
        // The route is finished a second later, and the toolbar then offers Start again.
        idleUntil { db.routesDao().getActualRoute().isEmpty() && main.servicemenu!!.findItem(R.id.nav_start_location).isVisible }
        assertFalse(main.servicemenu!!.findItem(R.id.nav_stop_location).isVisible)
    }

    @Test
    fun aStopAfterASystemRestartStillStopsTheService() {
        setServiceState(app, ServiceState.STARTED)
        // The state says STARTED, but the service is created and started with a null intent, as
        // after a system restart; the later STOP must still stop it in the foreground and itself.
        val service = Robolectric.buildService(EndlessService::class.java).create()
        service.get().onStartCommand(null, 0, 1)
        service.withIntent(Intent(app, EndlessService::class.java).setAction(Actions.STOP.name)).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
    }

    @Test
    fun severalOpenRoutesAreAllClosedAtOnce() {
        val user = newUser()
        // Both routes have end_time 0, so two are open at once.
        listOf(1L, 2L).forEach { db.routesDao().insert(NewRoute("${user.id}-$it", user.id, it, "Open $it", 0)) }
        val repo = RouteRepository.getInstance(app)

        // getActualRoute returns null and closes every open route, giving each an end_time, so a
        // new location goes nowhere and addNewLocation returns 0.
        assertNull(repo.getActualRoute())
        assertTrue(db.routesDao().getActualRoute().isEmpty())
        assertEquals(2, runBlocking { db.routesDao().getAllRoutes() }.count { it.end_time > 0 })
        assertEquals(0, repo.addNewLocation(LatLng(51.5, -0.12)))
    }
}

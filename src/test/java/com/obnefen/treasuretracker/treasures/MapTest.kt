/*
 * Checks MapFragment's map inside MainActivity with the TreasuresTest helpers. It covers treasure
 * markers, the radius circle drawn as a polygon, selected and recording routes as polylines,
 * camera and style from settings, and what a tap on a line or an info window opens. It also covers
 * an image arriving after another marker was tapped, the hideTreasure radius rule under a changed
 * plan and a lost location, and the map without location permission. Markers are found by exact
 * latitude, so each treasure sits at its own latitude.
 */
package com.obnefen.treasuretracker.treasures

import android.Manifest
import android.location.Location
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.events.UpdateNewLocation
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.map.MapFragment
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.obnefen.treasuretracker.ui.treasureDetails.ImageActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import com.pelvidor.app.data.LocalData
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MapTest : TreasuresTest() {
    // Another user's finds 0.9 km and 1.2 km north of home (plan radius 1 km); the user's own 55 m north.
    private val nearLat = home.latitude + 0.0081
    /**
     * 0.0108° of latitude is about 1.2 km, beyond the 1 km radius.
     */
    private val farLat = home.latitude + 0.0108
    private val ownLat = home.latitude + 0.0005

    /**
     * Latitude is matched exactly, and first throws if no marker has it.
     */
    private fun GoogleMap.marker(lat: Double): Marker = markers.first { it.position.latitude == lat }

    /**
     * Opens the marker's window and returns the view built for it; the !! fails if none was built.
     */
    private fun GoogleMap.window(lat: Double): View {
        marker(lat).showInfoWindow()
        return infoWindowView!!
    }

    /**
     * Straight-line metres from Location.distanceBetween, used to check the circle's points.
     */
    private fun metres(a: LatLng, b: LatLng): Float {
        val out = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
        return out[0]
    }

    @Test
    fun mapShowsTreasuresRadiusAndRoutesAndOpensThem() {
        signIn("t2-map")
        locate()
        LocalData.setMapType(app, 4)
        treasure("own", ownLat)
        treasure("near", nearLat, userId = "neighbour", imageUrl = backend.url + "treasures/near.png")
        treasure("far", farLat, userId = "neighbour")
        val walk = listOf(LatLng(home.latitude - 0.002, 0.1198), LatLng(home.latitude - 0.002, 0.1238))
        val open = listOf(LatLng(home.latitude + 0.0016, 0.1228), LatLng(home.latitude + 0.0026, 0.1228))
        DataBase.getInstance(app)!!.routesDao().run {
            insert(NewRoute("walk", me, 1000, "Morning walk", 2000, location_list = walk))
            // This route is unselected and must not be drawn. "now" is open with the same points,
            // so the "open" line at 590 comes from the recording route.
            insert(NewRoute("hidden", me, 3000, "Not shown", 4000, isSelected = false, location_list = open))
            insert(NewRoute("now", me, 5000, "Recording", 0, location_list = open))
        }
        val main = startMain()
        val map = mapOf(main)
        // Waits for the circle, the route lines and at least the three treasure markers.
        idleUntil { map.polygons.isNotEmpty() && map.polylines.isNotEmpty() && map.markers.size >= 3 }

        listOf(ownLat, nearLat, farLat).forEach { assertNotNull(map.marker(it).icon) }
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertNotNull(map.mapStyle) // the dark style chosen in the settings
        assertEquals(home.latitude, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(15f, map.cameraPosition.zoom)
        // Every polygon point lies 1000 m from home, within 10 m.
        map.polygons.single().points.forEach { assertEquals(1000f, metres(home, it), 10f) }
        // After a new-location event there are still exactly two lines, the past walk and the
        // recording route, with no duplicate added.
        EventBus.getDefault().post(UpdateNewLocation())
        assertEquals(listOf(walk, open).toSet(), map.polylines.map { it.points }.toSet())
        assertEquals(2, map.polylines.size)

        // A tap on the past route's line opens its dialog.
        val mid = map.projection.toScreenLocation(LatLng(home.latitude - 0.002, 0.1218))
        tap(main.findViewById<MapView>(R.id.mapView), mid.x.toFloat(), mid.y.toFloat())
        assertEquals("Morning walk", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).text.toString())

        // Within the radius the window is clear; beyond it covered, saying it is out of range.
        assertEquals(View.GONE, map.window(nearLat).findViewById<View>(R.id.notVisibleLayout).visibility)
        val covered = map.window(farLat)
        assertEquals(View.VISIBLE, covered.findViewById<View>(R.id.notVisibleLayout).visibility)
        assertEquals(View.VISIBLE, covered.findViewById<View>(R.id.tvRadiusOut).visibility)

        val click = map.onInfoWindowClickListener
        // The user's own find opens its details by id.
        click.onInfoWindowClick(map.marker(ownLat))
        shadowOf(main).nextStartedActivity.run {
            assertEquals(TreasureDetailsActivity::class.java.name, component!!.className)
            assertEquals("own", getStringExtra("extra_treasure_id"))
        }
        // Another user's find within range, with an image, opens the image screen.
        click.onInfoWindowClick(map.marker(nearLat))
        shadowOf(main).nextStartedActivity.run {
            assertEquals(ImageActivity::class.java.name, component!!.className)
            assertEquals(backend.url + "treasures/near.png", getStringExtra("extra_image_url"))
        }
        // A find out of range opens the sales dialog.
        click.onInfoWindowClick(map.marker(farLat))
        assertTrue(ShadowDialog.getLatestDialog() is SalesDialog)
    }

    @Test
    fun anImageArrivingLateLeavesTheWindowOfTheMarkerTappedSince() {
        signIn("t2-late")
        locate()
        treasure("pictured", nearLat, userId = "neighbour", imageUrl = photo("late.png"))
        treasure("own", ownLat)
        val main = startMain()
        val map = mapOf(main)
        idleUntil { map.markers.size >= 2 }

        map.marker(nearLat).showInfoWindow()
        map.marker(ownLat).showInfoWindow()
        val end = System.currentTimeMillis() + 3_000
        // Pumps the looper in 20 ms steps for 3 s of real time, giving the late image time to
        // arrive while the other window is open.
        while (System.currentTimeMillis() < end) { idleFor(20); Thread.sleep(20) }
        // The image arriving late did not move the open window back to its marker.
        assertEquals(map.marker(ownLat), map.infoWindowMarker)
        // Opened again, the picture loads into its own window.
        map.marker(nearLat).showInfoWindow()
        idleUntil { map.infoWindowView!!.findViewById<ImageView>(R.id.image).drawable != null }
        assertEquals(map.marker(nearLat), map.infoWindowMarker)
    }

    @Test
    fun radiusRuleHidesOnlyOtherUsersTreasuresBeyondThePlanRadius() {
        signIn("t2-radius")
        locate()
        // The user's own find 5 km away is never hidden.
        val own = treasure("own", home.latitude + 0.045) // 5 km away
        val near = treasure("near", nearLat, userId = "neighbour")
        val far = treasure("far", farLat, userId = "neighbour")
        val main = startMain()
        val map = mapOf(main)
        idleUntil { map.polygons.isNotEmpty() }
        val fragment = main.supportFragmentManager.findFragmentByTag("MapFragment") as MapFragment

        assertFalse(fragment.hideTreasure(own))
        assertFalse(fragment.hideTreasure(near))
        assertTrue(fragment.hideTreasure(far))
        // Storing the user again with 2 as the last value, instead of 1, makes the far find
        // visible.
        DataBase.getInstance(app)!!.userDao().insert(User(me, null, "Tess", "", "", 10, 5, 2))
        assertFalse(fragment.hideTreasure(far))
        // Without a location, other users' finds are hidden while the user's own stay shown.
        fragment.userLocation = null
        assertTrue(fragment.hideTreasure(near))
        assertFalse(fragment.hideTreasure(own))
    }

    @Test
    fun withoutLocationPermissionOthersAreHiddenAndTheTapAsksForIt() {
        signIn("t2-nolocation")
        treasure("there", home.latitude, userId = "neighbour")
        val main = startMain()
        val map = mapOf(main)
        idleUntil { map.markers.isNotEmpty() }

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.activateLocationButton).visibility)
        // Without permission the camera sits at zoom 4.
        assertEquals(4f, map.cameraPosition.zoom) // the country's location, seen from afar
        val window = map.window(home.latitude)
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.notVisibleLayout).visibility)
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.tvEnableLocation).visibility)
        // Tapping a hidden find's window requests fine location.
        map.onInfoWindowClickListener.onInfoWindowClick(map.marker(home.latitude))
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}

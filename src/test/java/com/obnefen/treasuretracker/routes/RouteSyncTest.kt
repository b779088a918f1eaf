/*
 * Runs RouteRepository against the server at backend.url and the local database. A finished route
 * is uploaded, restored after the local table is wiped, and deleted on both sides. A route
 * uploaded while still open is sent again once it has an end, and a download keeps a newer local
 * route beside an older one from the server. serverRoutes reads the server's raw JSON for a user,
 * and idleUntil waits out the asynchronous sync before each check.
 */
package com.obnefen.treasuretracker.routes

import com.google.android.gms.maps.model.LatLng
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.models.NewRoute
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J10: a finished route goes up to the server, comes back on a clean database and is deleted there. */
class RouteSyncTest : AppTest() {
    /**
     * timestamp=0 asks for all of the user's routes, and the raw body string is returned, so the
     * checks are substring or exact-text matches.
     */
    private fun serverRoutes(userId: String) = OkHttpClient().newCall(
        Request.Builder().url(backend.url + "prod/routes?userId=$userId&timestamp=0").build()
    ).execute().use { it.body()!!.string() }

    @Test
    fun finishedRouteIsUploadedDownloadedAgainAndDeleted() {
        val user = newUser()
        val repo = RouteRepository.getInstance(app)
        repo.startRoute()
        repo.addNewLocation(LatLng(48.85, 2.35))
        repo.addNewLocation(LatLng(48.851, 2.35))
        val route = repo.finishActualRoute()!!
        // This route belongs to another user id and starts unsynced; the assertion at 110 shows
        // the sync leaves its flag false.
        val stranger = NewRoute("someone-1", "someone", 5, "Not mine", 9, isServerSync = false)
        db.routesDao().insert(stranger)

        repo.updatePossibleNotSyncRoutes()
        idleUntil { db.routesDao().getRoute(route.start_time).isServerSync }
        assertFalse(db.routesDao().getRoute(5).isServerSync)
        // The point list reaches the server in its "lat_lng" string form, so the second point
        // shows up as this substring.
        assertTrue(serverRoutes(user.id).contains("48.851_2.35"))

        db.routesDao().deleteAll()
        var loaded = false
        RouteRepository.getInstance(app).downloadAllRoutes { loaded = true }
        idleUntil { loaded }
        val back = runBlocking { db.routesDao().getAllRoutes() }.single()
        // The restored row equals the recorded one except that it is marked both selected and
        // synced.
        assertEquals(route.copy(isSelected = true, isServerSync = true), back)

        RouteRepository.getInstance(app).deleteRoute(route.id)
        // Deletion is done once the server's list for the user reads as the empty JSON array.
        idleUntil { serverRoutes(user.id) == "[]" }
        assertTrue(runBlocking { db.routesDao().getAllRoutes() }.isEmpty())
    }

    @Test
    fun aRouteUploadedWhileRecordingIsUploadedAgainWithItsEnd() {
        val user = newUser()
        val repo = RouteRepository.getInstance(app)
        repo.startRoute()
        repo.addNewLocation(LatLng(48.85, 2.35))
        // The route is uploaded while still open, with one point and no end.
        repo.updatePossibleNotSyncRoutes()
        idleUntil { db.routesDao().getNotUpdatedRoutes().isEmpty() }

        repo.addNewLocation(LatLng(48.851, 2.35))
        val route = repo.finishActualRoute()!!
        repo.updatePossibleNotSyncRoutes()
        idleUntil { db.routesDao().getNotUpdatedRoutes().isEmpty() }
        // After the second sync the server copy holds the later point and the real end time, so
        // the open copy was replaced.
        serverRoutes(user.id).run { assertTrue(contains("48.851_2.35") && contains("\"end_time\":${route.end_time}")) }
    }

    @Test
    fun anOlderRouteFromAnotherDeviceIsDownloadedBesideANewerLocalOne() {
        val user = newUser()
        // The local route starts at 5000, later than the one posted straight to the server, which
        // starts at 1000.
        db.routesDao().insert(NewRoute("${user.id}-5000", user.id, 5000, "Here", 6000))
        val there = """{"id":"${user.id}-1000","userId":"${user.id}","start_time":1000,"name":"There","end_time":2000}"""
        OkHttpClient().newCall(Request.Builder().url(backend.url + "prod/routes")
            .post(RequestBody.create(MediaType.parse("application/json"), there)).build()).execute().close()

        var loaded = false
        RouteRepository.getInstance(app).downloadAllRoutes { loaded = true }
        idleUntil { loaded }
        // Both names are present, so the download keeps the older server route rather than
        // skipping it beside the newer local one.
        assertEquals(setOf("Here", "There"), runBlocking { db.routesDao().getAllRoutes() }.map { it.name }.toSet())
    }
}

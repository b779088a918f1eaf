/*
 * Puts two public finds of another user on `backend` over HTTP, grants location access and fixes a
 * GPS position, then runs SplashActivity, follows its next started intent into MainActivity and
 * draws the settled main window into a PNG. The order matters: the finds are posted before any
 * activity exists, so they are already on the backend when MainActivity downloads.
 */
package com.obnefen.treasuretracker

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.graphics.Canvas
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.splash.SplashActivity
import com.obnefen.treasuretracker.util.UserUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the launcher starts SplashActivity in Robolectric with the backend stand-in on
 * loopback, the splash hands over to MainActivity, and what the screen then shows is written to
 * target/start-screen.png. Another user's public finds are put on the stand-in first, so the map has data to show.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val json = MediaType.parse("application/json")
        // Index i shifts both the timestamp and the rating: the first find gets 1_700_000_000 and
        // rating 3, the second 1_700_000_001 and rating 4; the id is sent empty.
        listOf("Roman coin" to 51.5007, "Bronze buckle" to 51.5035).forEachIndexed { i, (name, lat) ->
            val body = """{"id":"","userId":"neighbour","timestamp":${1_700_000_000 + i},"latitude":$lat,
                "longitude":-0.1246,"rating":${3 + i},"name":"$name","description":"Found by a neighbour","isPublic":true}"""
            // The response is closed at once and its status is not checked.
            OkHttpClient().newCall(Request.Builder().url(backend.url + "prod/treasure")
                .post(RequestBody.create(json, body)).build()).execute().close()
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix at 51.5012 lies between the finds' latitudes 51.5007 and 51.5035, and close to
        // them in longitude.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5012; longitude = -0.1270; time = System.currentTimeMillis()
        })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { DataBase.getInstance(splash)!!.userDao().getUser(UserUtils.getUserId(splash)!!) != null }
        // The same 1300 ms that LaunchTest idles before it reads the splash's next started
        // activity.
        idleFor(1300)
        // Built from the intent the splash started, so that intent's extras reach MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idleUntil { !main.isDownloadingTreasures && !main.isDownloadingRoutes }
        main.hideWelcomeDialog()
        idleFor(500)
        val view = main.window.decorView
        // The decor view is laid out by now; the w360dp-h640dp-xhdpi qualifier, at xhdpi's factor
        // of 2, gives a 720 by 1280 pixel screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory; if target does not exist
        // there, outputStream throws FileNotFoundException.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The main screen, as the app shows it after the splash, is in ${file.absolutePath}")
    }
}

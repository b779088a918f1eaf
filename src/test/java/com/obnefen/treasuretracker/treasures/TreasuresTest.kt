/*
 * A shared fixture for the treasure tests. signIn must run first: it sets me and stores the user
 * row that treasure(), getMyTreasures(me) and the tests' backend URLs rely on. The other helpers
 * grant location and simulate a GPS fix, and seed the local DAO. They also start MainActivity and
 * wait for its downloads, get the GoogleMap from its callback, send taps, read the latest dialog
 * title, and call the backend over plain OkHttp.
 */
package com.obnefen.treasuretracker.treasures

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.TreasureDao
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.pelvidor.app.network.aws.AWSKeys
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Set-up shared by the treasure tests: a signed-in user of the test's own, a device location, the main screen. */
abstract class TreasuresTest : AppTest() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val home = LatLng(52.2053, 0.1218)
    /**
     * Looked up through the DataBase singleton on every access.
     */
    val treasures: TreasureDao get() = DataBase.getInstance(app)!!.treasureDao()
    lateinit var me: String

    /** Signs [uid] in and stores it as the local user with the given plan (5 routes). */
    fun signIn(uid: String, maxTreasures: Int = 10, maxRadius: Int = 1) {
        // Makes uid the current Firebase user and stores a matching User row with the given
        // maxTreasures and maxRadius limits.
        me = uid
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser(uid, "$uid@example.com", "Tess"))
        DataBase.getInstance(app)!!.userDao().insert(User(uid, null, "Tess", "", "$uid@example.com", maxTreasures, 5, maxRadius))
    }

    fun locate(at: LatLng = home) {
        // Both fine and coarse location are granted before the fix at [at] is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude; longitude = at.longitude; time = System.currentTimeMillis()
        })
    }

    /**
     * Builds a treasure at (lat, home.longitude) with rating 3.0 and an empty description, inserts
     * it into the local DAO and returns it. The default userId reads me, so signIn must already
     * have run.
     */
    fun treasure(id: String, lat: Double, userId: String = me, timestamp: Long = 1000, name: String = id,
                 imageUrl: String = "", isPublic: Boolean = true) =
        Treasure(id, userId, timestamp, lat, home.longitude, 3.0, imageUrl, name, "", isPublic).also { treasures.insert(it) }

    fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both download flags must be false before the tests inspect the markers or the list.
        idleUntil { !main.isDownloadingTreasures && !main.isDownloadingRoutes }
        return main
    }

    fun mapOf(main: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync answers through a callback, so the map is captured in a variable and the
        // test idles until it is set.
        main.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    /** A finger tap at view pixels (x, y). */
    fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Both events share downTime t, and the up follows 20 ms later, so the view sees a tap
        // rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The title of the app's latest Dialog (com.pelvidor.app.util.Dialog). */
    fun dialogTitle(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_title).text.toString()

    /**
     * The caller gets the open response and must close it or read its body.
     */
    fun get(url: String): okhttp3.Response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()

    /** Stores a small PNG named [name] in the stand-in's bucket and returns its URL. */
    fun photo(name: String): String {
        // The URL joins the backend URL, the bucket name and [name]. The PUT stores a 40x10 PNG
        // there and closes the response unread.
        val url = backend.url + AWSKeys.BUCKET_NAME + "/" + name
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", it) }
        OkHttpClient().newCall(Request.Builder().url(url)
            .put(RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build()).execute().close()
        return url
    }
}

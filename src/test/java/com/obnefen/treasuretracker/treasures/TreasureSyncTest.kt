/*
 * Robolectric tests of syncing treasures with the backend. The first test picks a photo for a new
 * treasure through the details screen's ACTION_GET_CONTENT request and saves it. It then checks
 * that the synced treasure has no local imageUri and that its server imageUrl returns the same
 * bytes. The second test posts one treasure to the server and stores one unsynced treasure
 * locally. It starts the splash screen, which uploads the pending one, then the main screen, which
 * downloads the other. Both must end up local with server ids.
 */
package com.obnefen.treasuretracker.treasures

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.splash.SplashActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class TreasureSyncTest : TreasuresTest() {

    @Test
    fun aSavedPhotoIsUploadedAndTheTreasureCreatedOnTheServer() {
        signIn("t2-sync")
        locate()
        val details = Robolectric.buildActivity(TreasureDetailsActivity::class.java, TreasureDetailsActivity.getIntent(app)).setup().get()
        details.findViewById<View>(R.id.ivTreasurePhoto).performClick()
        val pick = shadowOf(details).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A 40x10 PNG written to the cache directory is returned through receiveResult. The
        // activity handles it as the user's pick.
        val png = File(app.cacheDir, "find.png").also { ImageIO.write(BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        details.findViewById<EditText>(R.id.etTreasureName).setText("Bronze buckle")
        details.findViewById<View>(R.id.bSaveTreasure).performClick()

        idleUntil(30) { treasures.getMyTreasures(me).singleOrNull()?.isServerSync == true }
        val synced = treasures.getMyTreasures(me).single()
        assertTrue(synced.id.startsWith("$me-"))
        // After the sync the local Uri is cleared. The image is then read back from imageUrl and
        // must match the file byte for byte.
        assertNull(synced.imageUri)
        assertArrayEquals(png.readBytes(), get(synced.imageUrl).body()!!.bytes())
        val all = get(backend.url + "prod/all-treasures?userId=$me&timestamp=0").body()!!.string()
        assertTrue(all.contains("\"id\":\"${synced.id}\"") && all.contains(synced.imageUrl))
    }

    @Test
    fun unsyncedTreasuresAreRetriedAtLaunchAndNewOnesDownloaded() {
        signIn("t2-retry")
        get(backend.url + "prod/user/signup?userId=$me").close()
        // The id is empty in the posted JSON. The test expects the backend to assign an id
        // starting with "$me-", which is checked at the end.
        val fromOtherPhone = """{"id":"","userId":"$me","timestamp":2000,"latitude":52.2,"longitude":0.12,
            "rating":2,"name":"From the other phone","description":"","isPublic":false}"""
        OkHttpClient().newCall(Request.Builder().url(backend.url + "prod/treasure")
            .post(RequestBody.create(MediaType.parse("application/json"), fromOtherPhone)).build()).execute().close()
        // A local id and isServerSync = false mark this treasure as pending. The launch must
        // upload it and replace its id.
        treasures.insert(Treasure("abc123", me, 1000, home.latitude, home.longitude, name = "Left unsynced", isServerSync = false))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { treasures.getNotUpdatedTreasures().isEmpty() }
        // Gives the splash screen time to start its next activity. That activity is then built as
        // MainActivity, which performs the download.
        idleFor(1300)
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        idleUntil { treasures.getMyTreasures(me).size == 2 }
        val mine = treasures.getMyTreasures(me)
        assertEquals(setOf("Left unsynced", "From the other phone"), mine.map { it.name }.toSet())
        assertTrue(mine.all { it.isServerSync && it.id.startsWith("$me-") })
    }
}

/*
 * Robolectric tests of the treasure list and the full-screen image viewer. The first test opens
 * the list from the navigation drawer and checks the empty state. It then inserts treasures
 * straight into the DAO and posts UpdateTreasuresEvent so the list shows them. It checks their
 * order, privacy icons and unsynced mark, and the intent each row starts. The second test opens
 * ImageActivity through showImage. A tap on the photo leaves the viewer open, while a tap beside
 * the photo or the close button finishes it.
 */
package com.obnefen.treasuretracker.treasures

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.navigation.NavigationView
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.events.UpdateTreasuresEvent
import com.obnefen.treasuretracker.ui.treasureDetails.ImageActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TreasureListTest : TreasuresTest() {

    @Test
    fun myTreasuresAreListedNewestFirstAndOpenTheirDetailsAndImage() {
        signIn("t2-list")
        // This treasure belongs to another user, so it must not appear in this user's list, which
        // stays empty.
        treasure("theirs", home.latitude, userId = "neighbour")
        val main = startMain()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_items, 0)
        idleFor(100)
        val list = main.findViewById<RecyclerView>(R.id.routesRecyclerView)
        // The list covers the map beneath it and takes the taps.
        (list.parent as View).run { assertTrue(isClickable && background != null) }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llNoRoutes).visibility)

        treasure("old", home.latitude, timestamp = 100, name = "Old nail", isPublic = false)
        treasure("new", home.latitude, timestamp = 300, name = "Roman coin", imageUrl = backend.url + "treasures/coin.png")
        // The test expects this second insert to leave one "mid" row with isServerSync false. That
        // makes it the only unsynced treasure.
        treasures.insert(treasure("mid", home.latitude, timestamp = 200, name = "Button").copy(isServerSync = false))
        // Posting UpdateTreasuresEvent on the default EventBus is how the test gets the list to
        // show the new rows.
        EventBus.getDefault().post(UpdateTreasuresEvent())
        idleFor(100)
        assertEquals(View.GONE, main.findViewById<View>(R.id.llNoRoutes).visibility)
        assertEquals(2, (list.layoutManager as StaggeredGridLayoutManager).spanCount)
        // Timestamps 300, 200 and 100 give the newest-first order Roman coin, Button, Old nail.
        // All three positions must be bound, or findViewHolderForAdapterPosition returns null and
        // the !! fails.
        val rows = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Roman coin", "Button", "Old nail"), rows.map { it.findViewById<TextView>(R.id.textName).text.toString() })
        // The public "new" treasure shows ic_public and the private "old" one shows ic_not_public.
        // Only rows 0 and 2 are checked.
        assertEquals(listOf(R.drawable.ic_public, R.drawable.ic_not_public),
            listOf(rows[0], rows[2]).map { shadowOf(it.findViewById<ImageView>(R.id.ivPrivacy).drawable).createdFromResId })
        // Only the unsynced one carries the no-sync mark.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.ivNoSync).visibility })

        // Tapping a row opens the details screen with that treasure's id as extra_treasure_id.
        rows[1].performClick()
        shadowOf(main).nextStartedActivity.run {
            assertEquals(TreasureDetailsActivity::class.java.name, component!!.className)
            assertEquals("mid", getStringExtra("extra_treasure_id"))
        }
        // Tapping a row's image opens ImageActivity with the treasure's imageUrl.
        rows[0].findViewById<View>(R.id.image).performClick()
        shadowOf(main).nextStartedActivity.run {
            assertEquals(ImageActivity::class.java.name, component!!.className)
            assertEquals(backend.url + "treasures/coin.png", getStringExtra("extra_image_url"))
        }
    }

    @Test
    fun theImageViewerShowsThePhotoAndClosesOnATapOutsideItOrTheCloseButton() {
        // Puts a PNG on the backend, so the viewer has a real image to load.
        val url = photo("viewer.png")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call builds a fresh viewer, because the test finishes the first one.
        fun viewer(): ImageActivity {
            ImageActivity.showImage(host, imageUrl = url)
            return Robolectric.buildActivity(ImageActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        }

        val first = viewer()
        val photo = first.findViewById<PhotoView>(R.id.pvImage)
        idleUntil { photo.drawable != null }
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo.layoutParams.height)
        // The centre of the view lies on the fitted photo, so this tap must not close the viewer.
        // The pause lets the gesture detector confirm the single tap, which it does only after the
        // double-tap timeout.
        tap(photo, photo.width / 2f, photo.height / 2f)
        idleFor(400)
        assertFalse(first.isFinishing)
        // The 40x10 picture fitted into the full-size view is centred with empty space above and
        // below it. A tap at (2, 2) therefore falls outside the drawn photo and finishes the
        // viewer.
        tap(photo, 2f, 2f)
        idleFor(400)
        assertTrue(first.isFinishing)

        val second = viewer()
        second.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(second.isFinishing)
    }
}

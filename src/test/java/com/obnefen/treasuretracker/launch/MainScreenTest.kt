/*
 * Builds MainActivity straight from an intent, without the splash, and checks it against
 * `backend`. It covers the sync icon while the downloads run and what they store, the signed-out
 * drawer, sign-in through FirebaseUI's SignInActivity and log-out, and the choice of sign-up after
 * a failed login. It also covers the welcome pager, the tutorial overlays and the forced-update
 * dialog. Small helpers build the activity, reach the drawer's menu and header, and post JSON so
 * the downloads have data. Changes to shared backend state, its lock or minVersionCode, are undone
 * in a synchronized block or in finally.
 */
package com.obnefen.treasuretracker.launch

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.mobiwise.materialintro.view.MaterialIntroView
import com.firebase.ui.auth.SignInActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.data.models.Treasure
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.treasureDetails.TreasureDetailsActivity
import com.obnefen.treasuretracker.util.UserUtils
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J2 main screen, J14 sign in and log out (with AuthBase's 404 rule), J15 tutorial, J16 forced update. */
class MainScreenTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DataBase.getInstance(app)!!

    /**
     * setup() takes the activity through create, start and resume; the extra is always present,
     * and it is false unless a test asks for the tutorial.
     */
    private fun startMain(tutorial: Boolean = false): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("start_tutorial", tutorial)).setup()

    private val MainActivity.nav get() = findViewById<NavigationView>(R.id.navigationView)
    /**
     * Header views come from the drawer's first header.
     */
    private fun MainActivity.header(id: Int) = nav.getHeaderView(0).findViewById<View>(id)

    /**
     * The response is closed unread; a failed post shows up only as missing data later.
     */
    private fun post(path: String, json: String) = OkHttpClient().newCall(Request.Builder().url(backend.url + path)
        .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close()

    @Test
    fun mainScreenSyncsWithASpinningIcon() {
        val me = UserUtils.getUserId(app)
        // A stored user for the current id, so MainActivity has one without the splash.
        db.userDao().insert(User(me, null, "-", "-", "-", 10, 5, 1))
        post("prod/treasure", """{"userId":"digger","timestamp":1700000100,"latitude":51.5,"longitude":-0.12,
            "rating":4,"name":"Silver ring","description":"","isPublic":true}""")
        // A route of the current user, keyed by its start_time, with a location_list of
        // space-separated latitude_longitude pairs.
        post("prod/routes", """{"id":"$me-walk","userId":"$me","start_time":1700000200000,"name":"Morning walk",
            "end_time":1700000300000,"location_list":"51.5_-0.12 51.51_-0.13 "}""")
        // The stand-in answers nothing while its lock is held: the downloads are under way.
        val main = synchronized(backend) {
            // Everything inside runs while the downloads wait on the lock, so the sync item's view
            // must be visible and animated.
            val main = startMain().get()
            val sync = main.servicemenu!!.findItem(R.id.nav_sync).actionView
            assertTrue(sync.isShown)
            assertNotNull(sync.animation)
            main
        }
        idleUntil { !main.isDownloadingTreasures && !main.isDownloadingRoutes }
        assertFalse(main.servicemenu!!.findItem(R.id.nav_sync).actionView.isShown)
        // A menu built after the downloads (as when they end before the first one) keeps it hidden too.
        main.invalidateOptionsMenu()
        idleFor(100)
        assertFalse(main.servicemenu!!.findItem(R.id.nav_sync).actionView.isShown)
        // The downloaded find of another user is stored marked as synced, and the route is stored
        // under its start_time.
        assertTrue(db.treasureDao().getAllTreasures().any { it.name == "Silver ring" && it.isServerSync })
        assertEquals("Morning walk", db.routesDao().getRoute(1700000200000).name)

        val menu = main.nav.menu
        // Signed out, every item but log-out is visible, and the header offers sign-in instead of
        // the user block.
        listOf(R.id.nav_map, R.id.nav_items, R.id.nav_routes, R.id.nav_settings, R.id.nav_upgrade, R.id.nav_help,
            R.id.nav_coupon).forEach { assertTrue(menu.findItem(it).isVisible) }
        assertFalse(menu.findItem(R.id.nav_logout).isVisible)
        assertEquals(View.VISIBLE, main.header(R.id.signInButton).visibility)
        assertEquals(View.GONE, main.header(R.id.userHeaderLayout).visibility)
    }

    @Test
    fun signInThenLogOut() {
        val main = startMain().get()
        // A visit to Settings first: its replaced screen must not stop the sign-in's updates.
        main.nav.menu.performIdentifierAction(R.id.nav_settings, 0)
        main.nav.menu.performIdentifierAction(R.id.nav_map, 0)
        idleFor(0)
        main.header(R.id.signInButton).performClick()
        // The request is kept both to build SignInActivity from its intent and to hand the result
        // back to MainActivity under that intent.
        val request = shadowOf(main).nextStartedActivityForResult
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, Intent(request.intent)).setup().get()
        // The form's children are taken by position: email, full name, then the send button.
        val form = signIn.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("ada.t1@example.org")
        (form.getChildAt(1) as EditText).setText("Ada King Lovelace")
        (form.getChildAt(2) as Button).performClick()
        // Only SignInActivity's result code is passed on, with no data intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(signIn).resultCode, null)
        // A new user: login answers 404, so the app signs up, the first word being the name.
        idleUntil { (main.header(R.id.tvName) as TextView).text.toString() == "Ada" }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The words after the first one become the surname.
        assertEquals("King Lovelace", db.userDao().getUser(uid).surname)
        assertEquals("ada.t1@example.org", (main.header(R.id.tvEmail) as TextView).text.toString())
        assertEquals(View.GONE, main.header(R.id.signInButton).visibility)
        assertTrue(main.nav.menu.findItem(R.id.nav_logout).isVisible)

        // A find and a route owned by the signed-in user, to show that log-out deletes them.
        db.treasureDao().insert(Treasure(id = "own-find", userId = uid, name = "Own find"))
        db.routesDao().insert(NewRoute("own-route", uid, 5, "Own route"))
        main.nav.menu.performIdentifierAction(R.id.nav_logout, 0)
        // Log-out asks first, and the positive button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.b_dialog_positive).performClick()
        idleUntil { !main.nav.menu.findItem(R.id.nav_logout).isVisible }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(db.treasureDao().getAllTreasures().none { it.id == "own-find" })
        assertNull(db.routesDao().getRoute(5))
        assertEquals(View.VISIBLE, main.header(R.id.signInButton).visibility)
    }

    @Test
    fun onlyA404OnLoginLeadsToSignUp() {
        val main = startMain().get()
        main.header(R.id.signInButton).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Set straight on FirebaseAuth with a uid the backend does not know; SignInActivity is not
        // run.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("uid-t1-outdated", "old@example.org", "Old App"))
        // A minimum above the app's version makes login answer 415 instead of 404, which must end
        // in the request_failed toast and no sign-up.
        backend.minVersionCode = Utils.getVersionCode() + 1
        try {
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
            idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_failed) }
        } finally {
            backend.minVersionCode = 0
        }
        // With the minimum restored, the same login now answers 404, which shows that the backend
        // got no sign-up for this uid.
        val login = Request.Builder().url(backend.url + "prod/user/login?userId=uid-t1-outdated&versionCode=" + Utils.getVersionCode()).build()
        assertEquals(404, OkHttpClient().newCall(login).execute().use { it.code() })
        // No local user row was written either.
        assertNull(db.userDao().getUser("uid-t1-outdated"))
    }

    @Test
    fun welcomeThenTutorialSteps() {
        val controller = startMain(tutorial = true)
        val main = controller.get()
        val pager = main.findViewById<ViewPager>(R.id.salesInfoViewPager)
        // Five sales pages; after 3000 ms the pager has moved on by one, wrapping from the last
        // page, 4, back to 0.
        assertEquals(5, pager.adapter!!.count)
        val page = pager.currentItem
        idleFor(3000)
        assertEquals((page + 1) % 5, pager.currentItem)

        val decor = main.window.decorView as ViewGroup
        // Tutorial overlays are MaterialIntroView children added straight to the decor view.
        fun overlays() = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<MaterialIntroView>()
        // Taps the one overlay shown and gives back its text.
        fun tapOverlay(): String {
            // single() throws if no overlay or more than one is shown, so each tap must leave
            // exactly the next step up.
            val overlay = overlays().single()
            val now = SystemClock.uptimeMillis()
            // Only an ACTION_DOWN is sent, and it is enough for the overlay to step on.
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            return (overlay.getChildAt(0) as TextView).text.toString()
        }
        main.findViewById<View>(R.id.showTutorialButton).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.welcomeDialogTouchable).visibility)
        // Three taps take the tour to the step that opens TreasureDetailsActivity in tutorial
        // mode.
        val texts = (1..3).map { tapOverlay() }
        val details = shadowOf(main).nextStartedActivity
        assertEquals(TreasureDetailsActivity::class.java.name, details.component!!.className)
        assertTrue(details.getBooleanExtra("extra_tutorial", false))

        // Back from the details screen: steps 1 to 3.
        controller.pause().resume()
        val more = (1..3).map { tapOverlay() }
        // The six texts in order, three before the details screen and three after it.
        assertEquals(listOf(R.string.tutorial_public_tracking, R.string.tutorial_mark, R.string.tutorial_create_treasure_button,
            R.string.tutorial_mark_mine, R.string.tutorial_mark_mine_window, R.string.tutorial_menu).map { main.getString(it) }, texts + more)
        assertTrue(overlays().isEmpty())
        assertEquals(View.GONE, main.findViewById<View>(R.id.tutorialView).visibility)
    }

    @Test
    fun forcedUpdateOnlyOpensTheStore() {
        // A stored forced-update version equal to the app's own, so the old-version dialog shows
        // on start.
        LocalData.setForceUpdate(app, Utils.getVersionCode())
        val main = startMain().get()
        // Picked by its title among all shown dialogs; single() fails if none or several match.
        val dialog: Dialog = ShadowDialog.getShownDialogs().single {
            it.findViewById<TextView>(R.id.tv_dialog_title)?.text?.toString() == main.getString(R.string.old_version)
        }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.b_dialog_negative).visibility)
        // Neither the back key nor the positive button closes it; the button only opens the store
        // page for this package.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.b_dialog_positive).performClick()
        assertTrue(dialog.isShowing)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + main.packageName, store.dataString)
    }
}

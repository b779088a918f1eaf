/*
 * Starts SplashActivity against `backend` under three conditions: a new offline user, a minimum
 * version above the app's, and a Firebase user the backend does not know. Each test checks what
 * that start leaves stored or shown. The file also checks the helpers these paths rest on: how
 * UserUtils picks the current id and a device name, and how findCountry and getOfflineLocation
 * turn a country code into coordinates.
 */
package com.obnefen.treasuretracker.launch

import android.provider.Settings
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.splash.SplashActivity
import com.obnefen.treasuretracker.util.UserUtils
import com.obnefen.treasuretracker.util.findCountry
import com.obnefen.treasuretracker.util.getOfflineLocation
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

/** J1 (SplashActivity) and the rules it rests on: the answers 415 and 404, UserUtils' ids, the offline location. */
class LaunchTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looks up the row under the id that UserUtils gives at the moment of the call, so a Firebase
     * sign-in changes which row it finds.
     */
    private fun storedUser() = DataBase.getInstance(app)!!.userDao().getUser(UserUtils.getUserId(app))

    @Test
    fun newOfflineUserIsLoggedInAndWelcomed() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleUntil { storedUser() != null }
        val user = storedUser()
        // A new offline user's id is "::" followed by the device's ANDROID_ID, and its location is
        // the country of the first configured locale.
        assertEquals("::" + Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), user.id)
        assertEquals(app.resources.configuration.locales[0].country, user.location)
        assertEquals(user.id, LocalData.getOfflineUserId(app))

        idleFor(1300)
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A new user is sent on with start_tutorial set, and MainActivity answers that with the
        // welcome dialog checked below.
        assertTrue(next.getBooleanExtra("start_tutorial", false))
        splash.pause().resume()
        assertTrue(splash.get().isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.welcomeDialogTouchable).visibility)
    }

    @Test
    fun answer415StoresTheForcedUpdateAndANewUserGetsAPlaceholder() {
        // One above the app's version code, so the backend refuses the start with 415; finally
        // puts it back so later starts against the same backend are not refused.
        backend.minVersionCode = Utils.getVersionCode() + 1
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            idleUntil { LocalData.getForceUpdate(app) != 0 }
        } finally {
            backend.minVersionCode = 0
        }
        // The stored value is the app's own version code, not the backend's minimum.
        assertEquals(Utils.getVersionCode(), LocalData.getForceUpdate(app))
        // Without a server answer, the new user is stored with the "-" placeholder name and no
        // offline id is saved.
        assertEquals("-", storedUser().name)
        assertEquals("", LocalData.getOfflineUserId(app))
    }

    @Test
    fun answer404SignsOutAndCloses() {
        // A uid the backend has no user for, so login answers 404 and the splash signs out and
        // finishes.
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("uid-unknown-to-server", "nobody@example.org", "No Body"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun userIdRules() {
        val offlineId = UserUtils.getOfflineUserId(app)
        assertTrue(offlineId.startsWith("::"))
        assertEquals(offlineId, UserUtils.getUserId(app))
        // isLoggedUser reads the offline id kept in LocalData, not the one derived above: with
        // none stored or with three letters it gives false, and with four letters it gives true.
        assertFalse(UserUtils.isLoggedUser(app))
        LocalData.setOfflineUserId(app, "abc")
        assertFalse(UserUtils.isLoggedUser(app))
        LocalData.setOfflineUserId(app, "abcd")
        assertTrue(UserUtils.isLoggedUser(app))

        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u12", "a@b.c", "A"))
        // A three-letter uid does not count as a Firebase user, so getUserId still falls back to
        // the offline id; a four-letter uid replaces it.
        assertFalse(UserUtils.isFirebaseUser())
        assertEquals(offlineId, UserUtils.getUserId(app))
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u123", "a@b.c", "A"))
        assertTrue(UserUtils.isFirebaseUser())
        assertEquals("u123", UserUtils.getUserId(app))

        ShadowBuild.setManufacturer("abc")
        ShadowBuild.setModel("abc X1")
        // The manufacturer is capitalised and put in front unless the model already starts with
        // it: "abc X1" becomes "Abc X1", and "X1" becomes "Abc X1" too.
        assertEquals("Abc X1", UserUtils.getDeviceName())
        ShadowBuild.setModel("X1")
        assertEquals("Abc X1", UserUtils.getDeviceName())
    }

    @Test
    fun countryFallbacks() {
        assertEquals(listOf(0.0, 0.0), findCountry(null).let { listOf(it.latitude, it.longitude) })
        assertEquals(listOf(0.0, 0.0), findCountry("").let { listOf(it.latitude, it.longitude) })
        assertEquals(listOf(51.0, 9.0), findCountry("DE").let { listOf(it.latitude, it.longitude) })
        // Null and empty codes give 0, 0, while an unknown code gives the same pair as the
        // no-country fallback below.
        assertEquals(listOf(54.0, -2.0), findCountry("zz").let { listOf(it.latitude, it.longitude) })

        fun offline(iso: String?) = getOfflineLocation(app, iso).let { listOf(it.latitude, it.longitude) }
        assertEquals(listOf(46.0, 2.0), offline("FR"))
        assertEquals(listOf(54.0, -2.0), offline("xx"))
        // No code: the device's country (en-US here), and without one, gb.
        assertEquals(listOf(38.0, -97.0), offline(null))
        val locale = Locale.getDefault()
        try {
            // "de" carries a language with no region, and Locale.GERMAN has no country either, so
            // neither supplies a code.
            RuntimeEnvironment.setQualifiers("de")
            Locale.setDefault(Locale.GERMAN)
            assertEquals(listOf(54.0, -2.0), offline(""))
        } finally {
            Locale.setDefault(locale)
        }
    }
}

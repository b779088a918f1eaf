package com.obnefen.treasuretracker.routes

import android.Manifest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.android.material.navigation.NavigationView
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.main.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

val app get() = RuntimeEnvironment.getApplication()
val db get() = DataBase.getInstance(app)!!

/** Signs in a new user of its own (so the stand-in's data is the test's alone), known to the stand-in and stored locally. */
fun AppTest.newUser(maxRoutes: Int = 5): User {
    val uid = "t3-" + UUID.randomUUID()
    FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser(uid, "$uid@example.org", "Tess"))
    OkHttpClient().newCall(Request.Builder().url(backend.url + "prod/user/signup?userId=$uid&userName=Tess&userSurname=&userEmail=$uid@example.org").build()).execute().close()
    return User(uid, null, "Tess", "", "$uid@example.org", 10, maxRoutes, 1).also { db.userDao().insert(it) }
}

/** The main screen as the splash opens it, location allowed, after its first sync. */
fun AppTest.startMain(): MainActivity {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { !main.isDownloadingTreasures && !main.isDownloadingRoutes }
    return main
}

/** Selects a drawer entry, as a tap on it does. */
fun MainActivity.drawer(id: Int) = findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)

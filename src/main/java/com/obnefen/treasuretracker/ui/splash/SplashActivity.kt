/*
 * Shows the splash screen with an animated logo, logs the user in to the server in the background
 * and opens MainActivity after a fixed delay. Login uses either the Firebase user id or the stored
 * offline id; on success, and for a new user even when the offline login fails, the User is
 * written to the local database and UpdateUserLoggedEvent is posted. isNewUser, set from whether a
 * user is already logged locally, chooses how MainActivity opens. isLaunched lets onResume close
 * the splash when the user comes back to it. On a launch with no stored install source, the
 * install referrer is read once and saved.
 */
package com.obnefen.treasuretracker.ui.splash

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.ServiceBuilder
import com.pelvidor.app.network.aws.Utils
import com.google.firebase.auth.FirebaseAuth
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.RouteRepository
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.events.UpdateUserLoggedEvent
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.util.UserUtils
import com.obnefen.treasuretracker.util.myLocation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException

class SplashActivity : BaseActivity() {
    /**
     * Set only by gotoMain, so onResume finishes the splash only after MainActivity has been
     * started, never on the first resume.
     */
    private var isLaunched = false
    /**
     * True when no user is logged locally. It picks the shared-element start in gotoMain and
     * allows the placeholder user after a failed offline login.
     */
    private var isNewUser = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Animated logo needs AnimatedVectorDrawable support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            findViewById<ImageView>(R.id.main_logo_splash).setImageResource(R.drawable.ic_main_anim)
            val drawable = findViewById<ImageView>(R.id.main_logo_splash).drawable as AnimatedVectorDrawable
            // Puts the animation back on its first frame so the delayed start below plays it from
            // the beginning.
            drawable.reset()
            Handler().postDelayed(
                {
                    val drawable = findViewById<ImageView>(R.id.main_logo_splash).drawable as AnimatedVectorDrawable
                    drawable.start()
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // In the Android pattern the values alternate off and on durations in ms,
                    // starting with a wait; -1 plays it once without repeating.
                    vibrator.vibrate(longArrayOf(550, 5, 300, 5), -1)
                }
                , 100)
        }
        // Fires after 1200 ms whatever the login outcome, unless a 404 closed the splash. A login
        // that answers later still reaches MainActivity through UpdateUserLoggedEvent.
        Handler().postDelayed({ gotoMain() }, 1200)

        if (UserUtils.isLoggedUser(this)) {
            TreasureRepository.getInstance(this).updatePossibleNotSyncTreasures()
            RouteRepository.getInstance(this).updatePossibleNotSyncRoutes()
            isNewUser = false
        } else {
            isNewUser = true
        }

        if (UserUtils.isFirebaseUser()) {
            // subscribeOn applies wherever it sits in the chain, so the request runs on the io
            // scheduler and both callbacks run on the main thread. The subscription is kept in
            // compositeDisposable.
            compositeDisposable.add(
                ServiceBuilder.buildService()
                    .login(FirebaseAuth.getInstance().currentUser!!.uid, null, Utils.getVersionCode())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            updateUser(it)
                        },
                        {
                            onFailure(it)
                        })
            )
        } else {
            Log.d("helloSplash", "user id from offline is: ${UserUtils.getUserId(this)}")
            compositeDisposable.add(
                ServiceBuilder.buildService()
                    .loginOffline(UserUtils.getUserId(this), UserUtils.getDeviceName(), myLocation,
                        Utils.getVersionCode(), LocalData.getInstallSource(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            updateUser(it)
                            // Saves the id the server returned for this offline user.
                            LocalData.setOfflineUserId(this, it.id)
                        },
                        {
                            // Only a user with nothing stored yet gets a placeholder User built
                            // from the local id and location. This way the database holds a user
                            // and UpdateUserLoggedEvent still fires before the error is handled.
                            if(isNewUser) {
                                val myUser = User(
                                    UserUtils.getUserId(this), "-", "-", "-", "-",
                                    1, 1, 0, this.myLocation
                                )
                                updateUser(myUser)
                            }
                            onFailure(it)
                        })
            )
        }

        // Runs only while no source is saved; a failed read leaves it empty, so the next launch
        // tries again.
        if(TextUtils.isEmpty(LocalData.getInstallSource(this))){
            registerInstallSource()
        }
    }

    private fun updateUser(response: User) {
        // Reached from the subscribe callbacks, so the insert and the event post run on the main
        // thread.
        val dataBase = DataBase.getInstance(this)!!
        dataBase.userDao().insert(response)
        EventBus.getDefault().post(UpdateUserLoggedEvent())
    }

    private fun gotoMain() {
        // A splash closed meanwhile (a 404 answer) opens nothing.
        if (isFinishing) return
        // The logo view is passed so MainActivity can open from it, which only a new user sees.
        if (isNewUser) {
            val imageView = findViewById<ImageView>(R.id.main_logo_splash)
            MainActivity.start(this, true, imageView)
        } else {
            MainActivity.start(this)
        }

        isLaunched = true
    }

    override fun onResume() {
        super.onResume()
        if (isLaunched) finish()
    }

    /**
     * A 415 saves the current version code as the force-update value. A 404 signs the user out and
     * closes the splash. Any other HTTP code goes to the base handler. Errors that are not HTTP
     * errors are logged as connectivity events, and only Firebase users also get the base handler.
     */
    override fun onFailure(t: Throwable) {
        when (t) {
            is HttpException -> {
                hideProgressDialog()
                if (t.code() == 415) LocalData.setForceUpdate(this, Utils.getVersionCode())
                else if( t.code() == 404){
                    UserUtils.signOut(this)
                    finish()
                }
                else super.onFailure(t)
            }
            else -> {
                if (UserUtils.isFirebaseUser()) {
                    super.onFailure(t)
                    firebase_log("event_connectivity", "splash_without_connection_with_user")
                } else {
                    firebase_log("event_connectivity", "splash_without_connection")
                }
            }
        }
    }

    private fun registerInstallSource() {
        var referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Log.d("responseInstall", "onInstallReferrerSetupFinished $responseCode")
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established.
                        try {
                            // Any exception thrown here is swallowed, so nothing is saved and the
                            // connection is still ended below.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl: String = response.installReferrer
                            LocalData.setInstallSource(this@SplashActivity, referrerUrl)
                            Log.d("responseInstall", "onInstallReferrerSetupFinished $referrerUrl")
                        } catch (e: Exception) {
                        }
                    }
                }
                // The source is read once, so the service connection is not kept.
                referrerClient.endConnection()
            }

            // The disconnection is only logged; nothing reconnects.
            override fun onInstallReferrerServiceDisconnected() {
                Log.d("responseInstall", "onInstallReferrerServiceDisconnected ")
            }
        })
    }

}

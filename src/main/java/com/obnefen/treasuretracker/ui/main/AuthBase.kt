/*
 * Signs the user in with Google through FirebaseUI and then registers the session with the app's
 * own service. showGoogleDialog opens the sign-in screen, and onActivityResult keeps the Firebase
 * user in account and calls doLogin, which clears local treasures and routes and sends a login
 * request. A successful reply is stored as the local user and announced with
 * UpdateUserLoggedEvent. An HTTP 404 from login leads to doSignUp instead, whose reply goes
 * through the same onResponse path. Both requests read account, so they must only run after a
 * successful sign-in result has set it.
 */
package com.obnefen.treasuretracker.ui.main

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.ServiceBuilder
import com.pelvidor.app.network.aws.Utils
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.events.UpdateUserLoggedEvent
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.util.UserUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

open class AuthBase : BaseActivity() {
    /**
     * Set only from a successful sign-in result; doLogin and doSignUp dereference it with !!, so
     * calling them earlier throws.
     */
    private var account: FirebaseUser? = null
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results with
     * any other code are only logged.
     */
    var RC_SIGN_IN = 1
    fun showGoogleDialog() {

        // Choose authentication providers
        val providers = listOf(
                AuthUI.IdpConfig.GoogleBuilder().build())

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                RC_SIGN_IN)

    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {

                account = FirebaseAuth.getInstance().currentUser
                doLogin()
            } else {
                Log.d("LoginActivity", "Sign-in FAILED!")
            }
        }else{

            Log.e("LoginActivity","Unrecognized request code: ${requestCode}")
        }
    }
    private fun doLogin(){
        Log.d("LoginActivity","doLogin")

        showProgressDialog()
        // Both local tables are emptied before the login request starts, so after a failed login
        // they stay empty.
        DataBase.getInstance(this)!!.treasureDao().deleteAll()
        DataBase.getInstance(this)!!.routesDao().deleteAll()
        // The request runs on the IO scheduler, and its result or error is delivered on the main
        // thread, where onResponse and onFailure touch the dialog and the database.
        compositeDisposable.add(ServiceBuilder.buildService().login(
                account!!.uid,
                account!!.email,
                Utils.versionCode
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response -> onResponse(response,true) },
                        { t: Throwable ->  onFailure(t) }) )
    }
    private fun doSignUp(){
        Log.d("LoginActivity","doSignUp")

        showProgressDialog()
        // Throws if the Firebase user has no display name. A single word such as "Ana" gives name
        // "Ana" and an empty last name. Runs of spaces make empty words, so "A  B" gives last name
        // " B".
        val displayname = account!!.displayName!!
        var name = displayname
        var lastname = ""
        // First word is the name, the remaining words are joined as the last name
        if(displayname.contains(" ")){
            val names = displayname.split(" ")
            name = names[0]
            for (i in 1 until names.size){
                // Words are joined with a space: "A B C" gives name "A" and lastname "B C".
                lastname += if (i > 1) " " + names[i] else names[i]
            }
        }

        // A missing photo URL is sent as an empty string, while a missing email throws before the
        // request is built.
        compositeDisposable.add(
                ServiceBuilder.buildService().signup(
                        account!!.uid,
                        account!!.photoUrl?.toString() ?: "",
                        name,
                        lastname,
                        account!!.email!!,
                        LocalData.getInstallSource(this@AuthBase),
                        UserUtils.getOfflineUserId(this)
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io()).subscribe(
                                { response -> onResponse(response,false) },
                                { t: Throwable ->  onFailure(t) }) )
    }

    private fun onResponse(response: User,hasData: Boolean){
        Log.d("LoginActivity","onResponse")
        hideProgressDialog()
        // The returned user is written locally before the event is posted.
        DataBase.getInstance(this)!!.userDao().insert(response)

        EventBus.getDefault().post(UpdateUserLoggedEvent())
    }
    override fun onFailure(t: Throwable) {

        // Every failure except a 404 posts the event at once; a 404 goes on to doSignUp instead.
        if(t !is HttpException || t.code() != 404){
            EventBus.getDefault().post(UpdateUserLoggedEvent())
        }
        // A 404 on login means the user is not registered yet
        if (t is HttpException){
            // Only HTTP errors hide the dialog here; other errors go straight to the base class's
            // onFailure.
            hideProgressDialog()
            if(t.code() == 404) {
                doSignUp()
            }else{
                super.onFailure(t)
            }
        }else {
            super.onFailure(t)
        }

    }

}

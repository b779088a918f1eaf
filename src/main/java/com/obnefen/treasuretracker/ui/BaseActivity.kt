package com.obnefen.treasuretracker.ui

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.UserDao
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.util.UserUtils
import com.pelvidor.app.util.ProgressView
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's activities: requests added to compositeDisposable end with the activity, and
 * the stored user is read once and kept until clearUserInfo.
 */
open class BaseActivity : AppCompatActivity() {
    val compositeDisposable = CompositeDisposable()
    private val progressView by lazy { ProgressView.init(this) }
    private var user: User? = null

    val userDao: UserDao
        get() = DataBase.getInstance(this)!!.userDao()

    fun showProgressDialog() {
        progressView.show()
    }

    fun hideProgressDialog() {
        progressView.dismiss()
    }

    open fun onFailure(t: Throwable) {
        Log.e("BaseActivity", "request failed: ${t.message}")
        hideProgressDialog()
        Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show()
    }

    // No analytics package is served, so events go to the log.
    fun firebase_log(event: String, message: String) {
        Log.d(event, message)
    }

    // The compile-time framework jar (android-all) also has the hidden Context.getUser(), which
    // returns a UserHandle; the public SDK has no such member, and the JVM tells the two apart by
    // return type.
    @Suppress("VIRTUAL_MEMBER_HIDDEN")
    fun getUser(): User? {
        if (user == null) user = userDao.getUser(UserUtils.getUserId(this))
        return user
    }

    /**
     * True for a user who has not signed in (identified by the device only).
     */
    fun ifOfflineUser(): Boolean {
        return !UserUtils.isFirebaseUser()
    }

    fun clearUserInfo() {
        user = null
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}

/*
 * Answers identity questions by combining FirebaseAuth's signed-in account with an offline id
 * built from the device's ANDROID_ID, and formats a readable device name. getUserId prefers the
 * Firebase uid whenever it is longer than three characters and otherwise falls back to the offline
 * id.
 */
package com.obnefen.treasuretracker.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.pelvidor.app.data.LocalData
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale

object UserUtils {
    /**
     * True when either a Firebase user with a valid uid exists or the offline id stored in
     * LocalData passes isValid.
     */
    fun isLoggedUser(ctx: Context): Boolean {
        // this is logged in if user id exists
        return (isFirebaseUser() || isValid(LocalData.getOfflineUserId(ctx)))
    }

    fun getUserId(ctx: Context) : String {
        return getFirebaseUserId()?.takeIf { isValid(it) } ?: getOfflineUserId(ctx)
    }

    fun getOfflineUserId(ctx: Context): String {
        // Settings.Secure.getString can return null, and string concatenation then produces
        // "::null".
        return "::" + Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun isFirebaseUser(): Boolean {
        val auth = FirebaseAuth.getInstance()
        auth.currentUser?.let {
            return isValid(it.uid)
        }
        return false
    }

    private fun isValid(str : String?) : Boolean {
        // Only strings longer than three characters count as valid: "abcd" passes and "abc" fails.
        return str != null && str.isNotEmpty() && str.length > 3
    }

    private fun getFirebaseUserId(): String? {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            return user.uid
        }
        return null
    }

    fun signOut(ctx: Context, onChanged: (() -> Unit)? = null) {
        // log out from firebase auth
        AuthUI.getInstance().signOut(ctx).addOnCompleteListener {
            // addOnCompleteListener fires after both successful and failed sign-outs, so the
            // callback runs either way.
            onChanged?.invoke()
        }
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // If the model already starts with the manufacturer, ignoring case, the model is used
        // alone so the name is not repeated. For example, manufacturer "acme" with model "acme X1"
        // gives "Acme X1", and the same manufacturer with model "X1" also gives "Acme X1".
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character is changed; the rest of the string stays as it is.
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

}

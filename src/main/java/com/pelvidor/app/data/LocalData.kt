/*
 * Stores a handful of app settings in one private SharedPreferences file, through paired static
 * getters and setters on the companion object. Each getter reads its key with a fallback (15 for
 * tracking frequency, 0 for the other integers, an empty string for strings), so a read before any
 * write still returns a usable value. Setters write with apply(), which saves to disk in the
 * background. The in-memory preferences are updated at once, so a get right after a set in the
 * same process sees the new value.
 */
package com.pelvidor.app.data

import android.content.Context

class LocalData {

    companion object {
        /**
         * Every accessor opens this same preferences file name. Renaming it would make all stored
         * values unreachable, and every getter would fall back to its default.
         */
        val GENERAL = "sharedPreferences"
        val TRACKING_FREQ = "tracking_freq"
        val MAP_TYPE = "map_type"
        val NOT_UPDATED_VERSION = "not_updated_version"
        val SOURCE_INSTALL = "source_install"
        val OFFLINE_USER_ID = "offline_user_id"

        fun getTrackingFrequency(ctx : Context) : Int {
            return ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE).getInt(TRACKING_FREQ, 15) // default 15 seconds
        }
        fun setTrackingFrequency(ctx : Context, seconds : Int) {
            val sharedPreferences =  ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(TRACKING_FREQ, seconds)
            editor.apply()
        }



        fun getMapType(ctx : Context) : Int {
            return ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE).getInt(MAP_TYPE, 0)
        }
        fun setMapType(ctx : Context, type : Int) {
            val sharedPreferences =  ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(MAP_TYPE, type)
            editor.apply()
        }


        fun getForceUpdate(ctx : Context) : Int {
            // The value is kept under the NOT_UPDATED_VERSION key and is 0 until something is
            // stored.
            return ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE).getInt(NOT_UPDATED_VERSION, 0)
        }
        fun setForceUpdate(ctx : Context, type : Int) {
            val sharedPreferences =  ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(NOT_UPDATED_VERSION, type)
            editor.apply()
        }


        fun getInstallSource(ctx : Context) : String {
            // getString returns a nullable String, so the elvis turns null into an empty string.
            // Callers cannot tell an unset key from a stored empty value.
            return ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE).getString(SOURCE_INSTALL, "") ?: ""
        }
        fun setInstallSource(ctx : Context, source : String) {
            val sharedPreferences =  ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(SOURCE_INSTALL, source)
            editor.apply()
        }



        // OFFLINE LOGIN
        fun getOfflineUserId(ctx : Context) : String {
            // Same empty-string fallback as the install source, so an empty result means no
            // non-empty offline id is stored.
            return ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE).getString(OFFLINE_USER_ID, "") ?: ""
        }
        fun setOfflineUserId(ctx : Context, userId : String) {
            val sharedPreferences =  ctx.getSharedPreferences(GENERAL, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(OFFLINE_USER_ID, userId)
            editor.apply()
        }




    }
}

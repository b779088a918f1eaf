/*
 * Reports whether a treasure belongs to a user; a null or empty ID on either side never matches.
 */
package com.obnefen.treasuretracker.ext

import android.text.TextUtils

import com.obnefen.treasuretracker.data.models.Treasure

fun Treasure.isMine(id_user: String?) : Boolean {
    if(TextUtils.isEmpty(this.userId)) {
        return false
    }
    if(TextUtils.isEmpty(id_user)) {
        return false
    }
    return id_user == this.userId
}

/*
 * Room table row for one treasure, keyed by a string id; its helpers choose which image reference
 * to use.
 */
package com.obnefen.treasuretracker.data.models

import android.text.TextUtils
import androidx.room.Entity
import androidx.room.PrimaryKey

// Treasure data
@Entity(tableName = "treasures")
data class Treasure(
    // Identifier
    @PrimaryKey
    var id: String = "",
    var userId: String = "",
    // Fields
    var timestamp: Long = 0,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var rating: Double = 0.0,
    var imageUrl: String = "",
    var name: String = "",
    var description: String = "",
    var isPublic: Boolean = false,
    var isServerSync: Boolean = true,
    var imageUri: String? = null
) {
    fun hasImage(): Boolean {
        // This needs at least six characters, so an empty or five-character url gives false.
        return !TextUtils.isEmpty(imageUrl) && imageUrl.length > 5
    }

    fun getImage(): String {
        // Uses the local imageUri when it is set, and otherwise falls back to imageUrl, even if
        // that is empty.
        return imageUri ?: imageUrl
    }
}

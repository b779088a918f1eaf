/*
 * Mutable treasure record: owner, timestamp, coordinates, rating, image, text and visibility.
 * Every field has a default, so it can be built with no arguments.
 */
package com.obnefen.treasuretracker.data.models.dto

data class TreasureDto(
    var id: String = "",
    var userId: String = "",
    var timestamp: Long = 0L,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var rating: Double = 0.0,
    var imageUrl: String = "",
    var name: String = "",
    var description: String = "",
    var isPublic: Boolean = false
)

/*
 * Immutable user profile: identity, contact details, and nullable limits on treasures, routes and
 * radius.
 */
package com.obnefen.treasuretracker.data.models

data class User(
    val id: String,
    val imageUrl: String?,
    val name: String,
    val surname: String,
    val email: String,

    val maxTreasures: Int?,
    val maxRoutes: Int?,
    val maxRadius: Int?,

    val location: String? = null
)

/*
 * Mutable route record: owner id, start and end times, and locations kept as one string.
 */
package com.obnefen.treasuretracker.data.models.dto

data class RouteDto(
    var id: String,
    var userId: String,
    var start_time: Long,
    var name: String = "",
    var end_time: Long = -1,
    var location_list: String = ""
)

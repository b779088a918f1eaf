/*
 * Room table row for a recorded route, holding its owner, times, name, flags, distance and point
 * list.
 */
package com.obnefen.treasuretracker.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng

/**
 * Because autoGenerate is false, every insert must supply its own unique string id.
 */
@Entity(tableName = "routes")
data class NewRoute(
    @PrimaryKey(autoGenerate = false)
    var id: String,
    var userId: String,
    var start_time: Long,
    var name: String,
    var end_time: Long = -1,
    var isSelected: Boolean = true,
    var isServerSync: Boolean = true,
    var location_list: List<LatLng> = ArrayList(),
    var distance: Int = 0
)

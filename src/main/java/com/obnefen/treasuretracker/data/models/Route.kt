package com.obnefen.treasuretracker.data.models

import com.google.android.gms.maps.model.LatLng

// Route data
data class Route(
    var start_time: Long,
    var name: String,
    var end_time: Long = -1,
    var isSelected: Boolean = true,
    var location_list: List<LatLng> = ArrayList()
)

package com.obnefen.treasuretracker.data.models

import android.text.TextUtils
import androidx.room.TypeConverter
import com.google.android.gms.maps.model.LatLng

// For saving List<LatLng> as a string and converting the string back to List<LatLng>
class NewLatLngConverter {

    @TypeConverter
    fun listToString(value: List<LatLng>?): String {
        return convertRouteToString(value)
    }

    @TypeConverter
    fun stringToList(value: String): List<LatLng> {
        return convertStringToRoute(value)
    }

    companion object {
        /**
         * Converts a route in LatLng list to a string for storage
         */
        fun convertRouteToString(value: List<LatLng>?): String {
            var route = ""
            if (value != null) {
                for (latlng in value) {
                    // Each point becomes "lat_lng " with a trailing space, so
                    // [(1.5,2.0),(3.0,4.0)] gives "1.5_2.0 3.0_4.0 ". A null or empty list gives
                    // "".
                    route = route + latlng.latitude + "_" + latlng.longitude + " "
                }
            }
            return route
        }

        /**
         * Converts a String back to a list of LatLng
         */
        fun convertStringToRoute(value: String): List<LatLng> {
            val list: MutableList<LatLng> = ArrayList()
            if (!TextUtils.isEmpty(value)) {
                // The trailing space leaves an empty last entry, which the underscore check skips.
                val entries: List<String> = value.split(" ")
                for (entry in entries) {
                    if (entry.contains("_")) {
                        val latlng: List<String> = entry.split("_")
                        val latitude = latlng[0].toDoubleOrNull()
                        // Only the first two underscore parts are read. Entries with a non-numeric
                        // part are dropped without error.
                        val longitude = latlng[1].toDoubleOrNull()
                        if (latitude != null && longitude != null) {
                            list.add(LatLng(latitude, longitude))
                        }
                    }
                }
            }
            return list
        }
    }
}

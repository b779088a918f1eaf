/*
 * Room type converters that store a LatLng list as one Gson JSON string and parse it back, logging
 * the value before and after each step.
 */
package com.obnefen.treasuretracker.data.models

import android.util.Log
import androidx.room.TypeConverter
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

// For saving List<LatLng> to Json and converting Json to List<LatLng>
class LatLngConverter {

    @TypeConverter
    fun listToJson(value: List<LatLng>?): String {
        Log.d("TypeConverter", "starting as list: $value")
        // Gson writes each point's latitude and longitude fields, and a null list becomes the text
        // null.
        val json = Gson().toJson(value)
        Log.d("TypeConverter", "ending as latLng: $json")
        return json
    }

    @TypeConverter
    fun jsonToList(value: String): List<LatLng> {
        Log.d("TypeConverter", "starting as string: $value")
        val list = Gson().fromJson(value, Array<LatLng>::class.java).toMutableList()
        Log.d("TypeConverter", "ending as list: $list")
        return list
    }
}

/*
 * Holds a named route of map points with start and end times, and turns it into an Android Parcel
 * and back. writeToParcel writes the name, the two times, the point count and then each point. The
 * CREATOR reads the same fields in the same order, so both sides must change together.
 */
package com.obnefen.treasuretracker.ui.routes

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

data class Route(
    var name: String,
    var startTime: Double,
    var endTime: Double,
    var points: List<LatLng>
): Parcelable {
    constructor(): this("", 0.0, 0.0, ArrayList<LatLng>())

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeString(name)
        writeDouble(startTime)
        writeDouble(endTime)
        // The count comes before the points so createFromParcel knows how many LatLng entries to
        // read back.
        writeInt(points.size)
        for (latLng in points) {
            latLng.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            val name = parcel.readString()!!
            val startTime = parcel.readDouble()
            val endTime = parcel.readDouble()
            val size = parcel.readInt()
            val points = ArrayList<LatLng>(size)
            for (i in 0 until size) {
                points.add(LatLng.CREATOR.createFromParcel(parcel))
            }

            return Route(name, startTime, endTime, points)
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}

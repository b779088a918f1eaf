package com.obnefen.treasuretracker.util

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.obnefen.treasuretracker.R

object MapsUtils {
    private const val EARTH_RADIUS_KM = 6371.0088
    private const val POINTS = 72

    /**
     * A polygon of POINTS vertices on the circle of radiusKm around center (great-circle
     * distances), outlined and lightly filled.
     */
    fun createPolygonWithCircle(ctx: Context, center: LatLng, radiusKm: Int): PolygonOptions {
        val d = radiusKm / EARTH_RADIUS_KM
        val lat = Math.toRadians(center.latitude)
        val lng = Math.toRadians(center.longitude)
        val points = mutableListOf<LatLng>()
        for (i in 0 until POINTS) {
            val bearing = 2 * Math.PI * i / POINTS
            val pLat = Math.asin(Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(bearing))
            val pLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * Math.sin(pLat))
            // Longitude wrapped into -180..180.
            points.add(LatLng(Math.toDegrees(pLat), (Math.toDegrees(pLng) + 540) % 360 - 180))
        }
        val color = ContextCompat.getColor(ctx, R.color.main_trans)
        return PolygonOptions()
            .addAll(points)
            .strokeColor(color)
            .fillColor(ColorUtils.setAlphaComponent(color, 30))
            .strokeWidth(4f)
    }
}

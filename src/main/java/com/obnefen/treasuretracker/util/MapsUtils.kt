/*
 * Builds the polygon options that draw a circle of a given radius on the map. The object has no
 * state.
 */
package com.obnefen.treasuretracker.util

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.SphericalUtil
import com.obnefen.treasuretracker.R

object MapsUtils {
    private const val POINTS = 72

    /**
     * A polygon of POINTS vertices on the circle of radiusKm around center (great-circle
     * distances), outlined and lightly filled.
     */
    fun createPolygonWithCircle(ctx: Context, center: LatLng, radiusKm: Int): PolygonOptions {
        // The vertices sit at bearings of 360 * i / 72, so 5 degrees apart. A radiusKm of 2 gives
        // offsets of 2000 m. Polygons close themselves, so the first point is not repeated.
        val points = (0 until POINTS).map { SphericalUtil.computeOffset(center, radiusKm * 1000.0, 360.0 * it / POINTS) }
        val color = ContextCompat.getColor(ctx, R.color.main_trans)
        // The outline uses the full colour, and the fill uses the same colour with alpha 30 of
        // 255.
        return PolygonOptions()
            .addAll(points)
            .strokeColor(color)
            .fillColor(ColorUtils.setAlphaComponent(color, 30))
            .strokeWidth(4f)
    }
}

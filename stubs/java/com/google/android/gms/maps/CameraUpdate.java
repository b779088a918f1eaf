// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory,
// applied by the stand-in GoogleMap with Web Mercator arithmetic.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** A bounds update needs the map's size; before the first layout the map applies it again later. */
    boolean needsSize() {
        return bounds != null;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return position(target != null ? target : current.target, zoom != null ? zoom : current.zoom, current);
        }
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
        if (width == 0 || height == 0) return position(center, current.zoom, current);
        // The zoom at which the bounds fill the view less the padding on each side.
        double spanX = Math.max((east - west) * Projection.TILE, 1e-9);
        double spanY = Math.max((south - north) * Projection.TILE, 1e-9);
        double scale = Math.min(Math.max(width - 2 * padding, 1) / spanX, Math.max(height - 2 * padding, 1) / spanY);
        return position(center, (float) (Math.log(scale) / Math.log(2)), current);
    }

    static CameraPosition position(LatLng target, float zoom, CameraPosition current) {
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), current.tilt, current.bearing);
    }
}

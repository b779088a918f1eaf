// Stand-in for the Google Maps SDK's Projection: converts between LatLng and screen pixels of the
// MapView with plain Web Mercator arithmetic (256-pixel world at zoom 0, camera target at the
// view's centre, no tilt or bearing). Like the SDK's, it is a snapshot of the camera when taken.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE = 256.0;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = worldSize(camera.zoom);
        this.centerX = mercatorX(camera.target.longitude) * worldSize;
        this.centerY = mercatorY(camera.target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    PointF toScreen(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - centerX;
        // The nearer copy of the wrapped world is used, so points across the antimeridian stay close.
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = mercatorY(location.latitude) * worldSize - centerY;
        return new PointF((float) (dx + width / 2.0), (float) (dy + height / 2.0));
    }

    LatLng fromScreen(double x, double y) {
        double mx = (centerX + x - width / 2.0) / worldSize;
        double my = (centerY + y - height / 2.0) / worldSize;
        return new LatLng(latitudeOf(my), mx * 360.0 - 180.0);
    }

    static double worldSize(float zoom) {
        return TILE * Math.pow(2, zoom);
    }

    /** Longitude to a 0..1 fraction of the world width. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a 0..1 fraction of the world height (0 at the north edge, about 85.05 N). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}

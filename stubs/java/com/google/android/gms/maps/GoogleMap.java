// Stand-in for the Google Maps SDK's GoogleMap: keeps what the app gives it (markers, polylines,
// polygons, camera, map type and style, UI settings, listeners, info window adapter) and has its
// MapView draw them plainly, with no tiles. Taps on the MapView reach the listeners the way the SDK
// routes them; the get* accessors marked "stand-in" are not in the SDK and serve tests.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * All camera moves, animations and callbacks finish before the call that started them returns, and
 * the map type only picks a background colour, unlike the SDK, whose camera animates over time and
 * whose map types show imagery.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
    private CameraUpdate pendingUpdate;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnCameraMoveListener onCameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
        // A bounds update given before layout is applied again once the view has a size.
        pendingUpdate = update.needsSize() && !sized ? update : null;
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        view.invalidate();
    }

    /** Moves at once; there is no animation to watch without tiles. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and onFinish runs before this returns; in the SDK onFinish comes after
     * the animation ends, or onCancel if the animation is interrupted, and onCancel is never
     * called here.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    /** Stand-in internal, called by Marker/Polyline/Polygon.remove(). */
    public void remove(Object shape) {
        if (shape == infoWindowMarker) hideInfoWindow();
        markers.remove(shape);
        polylines.remove(shape);
        polygons.remove(shape);
        view.invalidate();
    }

    /** Stand-in internal, called when a shape changes. */
    public void redraw() {
        view.invalidate();
    }

    // ---- map settings ----

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Always returns true without parsing the style, whereas the SDK returns false when it detects
     * problems in the style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        view.invalidate();
        return true;
    }

    /** Stand-in accessor: the last style given to setMapStyle, or null. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /**
     * Only stored; draw shows no 3D buildings, unlike the SDK.
     */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** As in the SDK, turning the my-location layer on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context ctx = view.getContext();
        if (enabled
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only stored; draw shows no location dot, unlike the SDK's my-location layer.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners and info window ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Stand-in internal, called by Marker.showInfoWindow(): asks the adapter for the window
     * (getInfoWindow, else getInfoContents) and shows it over the marker, closing another open one.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        if (infoWindowMarker != null && infoWindowMarker != marker) hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or when both adapter methods return null, no window opens and any open
        // one closes, whereas the SDK falls back to its default window showing the marker's title
        // and snippet.
        if (window == null) {
            hideInfoWindow();
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = window;
        view.invalidate();
    }

    private void hideInfoWindow() {
        Marker closed = infoWindowMarker;
        if (closed == null) return;
        infoWindowMarker = null;
        infoWindowView = null;
        view.invalidate();
        if (onInfoWindowCloseListener != null) onInfoWindowCloseListener.onInfoWindowClose(closed);
    }

    /** Stand-in accessor: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in accessor: the open info window's view (from the adapter), or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** Stand-in accessors for tests: what the app added and the listeners it set. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public OnInfoWindowCloseListener getOnInfoWindowCloseListener() {
        return onInfoWindowCloseListener;
    }

    public OnCameraMoveListener getOnCameraMoveListener() {
        return onCameraMoveListener;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    // ---- called by MapView ----

    void onSizeChanged() {
        if (pendingUpdate != null) moveCamera(pendingUpdate);
    }

    /** Pans by a finger movement in pixels. */
    void panBy(float dx, float dy) {
        LatLng target = getProjection().fromScreen(view.getWidth() / 2.0 + dx, view.getHeight() / 2.0 + dy);
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    void zoomBy(float amount) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom + amount));
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    /**
     * A tap at view pixels (x, y), routed as the SDK does: the open info window first, then the
     * top-most marker (its listener, or by default centring it and opening its window), and
     * otherwise closing the open window and calling the map click listener with the tapped LatLng.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        if (infoWindowMarker != null && infoWindowRect(projection).contains(x, y)) {
            if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            return;
        }
        // Markers added later count as on top here; the SDK also orders overlapping markers by
        // z-index.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (markerRect(projection, marker).contains(x, y)) {
                if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
                return;
            }
        }
        hideInfoWindow();
        if (onMapClickListener != null) onMapClickListener.onMapClick(projection.fromScreen(x, y));
    }

    private float defaultMarkerSize() {
        return 24 * view.getResources().getDisplayMetrics().density;
    }

    private RectF markerRect(Projection projection, Marker marker) {
        PointF p = projection.toScreen(marker.getPosition());
        Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        float w = bitmap != null ? bitmap.getWidth() : defaultMarkerSize();
        float h = bitmap != null ? bitmap.getHeight() : defaultMarkerSize();
        float left = p.x - marker.getAnchorU() * w;
        float top = p.y - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    /** Measures the window and places its bottom centre at the top centre of the marker's icon. */
    private RectF infoWindowRect(Projection projection) {
        View window = infoWindowView;
        int widthSpec = view.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        RectF icon = markerRect(projection, infoWindowMarker);
        float left = icon.centerX() - window.getMeasuredWidth() / 2f;
        return new RectF(left, icon.top - window.getMeasuredHeight(), left + window.getMeasuredWidth(), icon.top);
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        canvas.drawColor(backgroundColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Polygons are filled from their outline points only, with no holes cut, and are always
        // drawn beneath every polyline regardless of z-index, unlike the SDK.
        for (Polygon polygon : polygons) {
            Path path = new Path();
            List<LatLng> points = polygon.getPoints();
            for (int i = 0; i < points.size(); i++) {
                PointF p = projection.toScreen(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                PointF p = projection.toScreen(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            RectF rect = markerRect(projection, marker);
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, rect.left, rect.top, null);
            } else {
                // A marker with no icon bitmap is drawn as a red oval of the default marker size,
                // in place of the SDK's default red pin.
                paint.setColor(Color.RED);
                canvas.drawOval(rect, paint);
            }
        }
        if (infoWindowMarker != null) {
            RectF rect = infoWindowRect(projection);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            infoWindowView.draw(canvas);
            canvas.restore();
        }
    }

    private int backgroundColor() {
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                return 0xff34402f;
            case MAP_TYPE_TERRAIN:
                return 0xffe4e8d2;
            case MAP_TYPE_NONE:
                return Color.WHITE;
            default:
                return 0xfff2efe9;
        }
    }
}

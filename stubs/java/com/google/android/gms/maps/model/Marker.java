// Stand-in for the Google Maps SDK's Marker: a marker on the stand-in GoogleMap, keeping its
// position, icon and anchor; its info window is rendered by the map from its InfoWindowAdapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Asks the map's InfoWindowAdapter for the window again and shows it over this marker. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.remove(this);
    }

    /** Stand-in accessor (not in the SDK): the icon given in MarkerOptions, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in accessor (not in the SDK): horizontal anchor, 0 = left edge of the icon, 1 = right. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in accessor (not in the SDK): vertical anchor, 0 = top edge of the icon, 1 = bottom. */
    public float getAnchorV() {
        return anchorV;
    }
}

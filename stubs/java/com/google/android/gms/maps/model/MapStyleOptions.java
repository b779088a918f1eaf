// Stand-in for the Google Maps SDK's MapStyleOptions: a JSON map style, kept as given.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Stand-in accessor (not in the SDK): the style JSON given to the constructor. */
    public String getJson() {
        return json;
    }
}

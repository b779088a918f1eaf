// Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker, kept as a Bitmap
// that the stand-in MapView draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in accessor (not in the SDK): the marker image. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

// Stand-in for play-services-maps' Marker: a marker kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Fields are fixed at creation: no setPosition, setIcon or remove as on the real Marker.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float zIndex;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        zIndex = options.zIndex;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Stand-in only: the icon's bitmap, or null for the default icon. */
    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }
}

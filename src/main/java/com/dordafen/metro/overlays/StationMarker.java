/*
 * A Mapsforge marker that keeps a station id next to the position, bitmap and pixel offsets it
 * passes to Marker.
 */
package com.dordafen.metro.overlays;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A station's marker on the offline map; stationId names the station it stands for.
 */
public class StationMarker extends Marker {
    /**
     * The constructor does not set it, so it stays null until assigned.
     */
    public String stationId;

    public StationMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }
}

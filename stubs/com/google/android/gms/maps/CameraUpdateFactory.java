// Stand-in for play-services-maps' CameraUpdateFactory: camera updates computed with Web Mercator
// maths (a world of 256 dp << zoom, as the real map's tiles), zoom kept between 2 and 21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    /**
     * Fixed here; the real map's maximum zoom depends on map type and location.
     */
    static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return CameraPosition.fromLatLngZoom(latLng, clampZoom(zoom));
            }
        };
    }

    /** Centres the bounds and takes the largest zoom that fits them in width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                double west = x(bounds.southwest.longitude);
                double east = x(bounds.northeast.longitude);
                if (east < west)
                    east += 1;
                double north = y(bounds.northeast.latitude);
                double south = y(bounds.southwest.latitude);
                double zoomX = log2((width - 2.0 * padding) / ((east - west) * TILE_DP * density));
                double zoomY = log2((height - 2.0 * padding) / ((south - north) * TILE_DP * density));
                LatLng centre = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
                return CameraPosition.fromLatLngZoom(centre, clampZoom(Math.min(zoomX, zoomY)));
            }
        };
    }

    /** Moves the centre by xPixel to the east and yPixel to the south at the current zoom. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                double world = TILE_DP * density * Math.pow(2, current.zoom);
                double px = x(current.target.longitude) * world + xPixel;
                double py = Math.max(0, Math.min(world, y(current.target.latitude) * world + yPixel));
                return CameraPosition.fromLatLngZoom(new LatLng(latitude(py / world), longitude(px / world)), current.zoom);
            }
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static float clampZoom(double zoom) {
        if (Double.isNaN(zoom))
            return MIN_ZOOM;
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Longitude to the world's x in 0..1, west to east. */
    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to the world's y in 0..1, north to south. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

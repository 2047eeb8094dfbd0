// Stand-in for play-services-maps' CameraUpdate: a change of the camera that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, from the current one; density is pixels per dp. */
    abstract CameraPosition apply(CameraPosition current, float density);
}

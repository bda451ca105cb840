// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate), which no
// registry serves to this build: a camera move; a null target or NaN zoom leaves that part as is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

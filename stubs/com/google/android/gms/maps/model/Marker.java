// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker), which no
// registry serves to this build: a marker kept by the map stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}

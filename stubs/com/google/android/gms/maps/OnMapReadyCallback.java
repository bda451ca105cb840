// Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback), which
// no registry serves to this build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

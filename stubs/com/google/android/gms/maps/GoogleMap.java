// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap), which no
// registry serves to this build. Google Maps is a renderer: this map draws no tiles; it keeps its
// markers, listeners and camera (target, zoom), and turns a tap on the map view into a map click
// at the tapped position (Web Mercator around the camera target).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            cameraTarget = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = Math.max(1, Math.min(21, update.zoom));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** A tap at (dx, dy) density-independent pixels from the view centre. */
    void tap(float dx, float dy) {
        if (mapClickListener == null)
            return;
        double worldSize = 256 * Math.pow(2, zoom);
        double x = (cameraTarget.longitude + 180) / 360 * worldSize + dx;
        double sin = Math.sin(Math.toRadians(cameraTarget.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize + dy;
        double lng = x / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        mapClickListener.onMapClick(new LatLng(lat, lng));
    }
}

/*
 * Stand-in for the Google Maps Android API (not served in a support-library build, and a renderer):
 * only the members LocationActivity calls. No tiles are drawn; the map keeps its camera, markers and
 * listeners, and a touch on its view is a tap at the point under the finger.
 */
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

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    final List<Marker> markers = new ArrayList<>();
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        else
            zoom = update.zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** A tap dx, dy pixels from the view's centre, in the Web Mercator scale of the zoom level. */
    void tap(float dx, float dy) {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom));
        LatLng point = new LatLng(target.latitude - dy * degreesPerPixel, target.longitude + dx * degreesPerPixel);
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }
}

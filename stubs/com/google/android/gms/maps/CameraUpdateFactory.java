/*
 * Stand-in for the Google Maps Android API (not served in a support-library build, and a renderer):
 * only the members LocationActivity calls. No tiles are drawn; the map keeps its camera, markers and
 * listeners, and a touch on its view is a tap at the point under the finger.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, -1);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}

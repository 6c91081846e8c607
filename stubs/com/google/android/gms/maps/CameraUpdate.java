/*
 * Stand-in for the Google Maps Android API (not served in a support-library build, and a renderer):
 * only the members LocationActivity calls. No tiles are drawn; the map keeps its camera, markers and
 * listeners, and a touch on its view is a tap at the point under the finger.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new centre, or a new zoom when target is null. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

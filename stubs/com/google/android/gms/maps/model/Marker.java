/*
 * Stand-in for the Google Maps Android API (not served in a support-library build, and a renderer):
 * only the members LocationActivity calls. No tiles are drawn; the map keeps its camera, markers and
 * listeners, and a touch on its view is a tap at the point under the finger.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public LatLng getPosition() {
        return position;
    }
}

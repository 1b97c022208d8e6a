/*
 * Stand-in for the Google Maps Android API, which needs Google Play services on a device:
 * only the members this app calls, under their real names.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * No tilt or bearing, unlike the real class.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for the Google Maps Android API, which needs Google Play services on a device:
 * only the members this app calls, under their real names.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator: the world is 256 * 2^zoom pixels wide, the camera's target at the view's centre.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /**
     * Bearing and tilt are not modelled, unlike the real projection; only the target, the zoom and
     * the view size place the point.
     */
    public LatLng fromScreenLocation(Point point) {
        final double size = worldSize(camera.zoom);
        final double x = x(camera.target.longitude) * size + point.x - width / 2d;
        final double y = y(camera.target.latitude) * size + point.y - height / 2d;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** The longitude as a fraction of the world's width, from the west. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** The latitude as a fraction of the world's height, from the north. */
    static double y(double latitude) {
        final double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}

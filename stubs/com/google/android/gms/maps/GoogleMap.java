/*
 * Stand-in for the Google Maps Android API, which needs Google Play services on a device:
 * only the members this app calls, under their real names.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}: a camera over a Web Mercator world and the circles drawn on it.
 */
public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /**
     * A fixed cap, whereas the real map's maximum zoom depends on the map type and the place.
     */
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener idleListener;
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera at once; the idle listener hears of it once the move is over, on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = new CameraPosition(update.target, Math.max(0, Math.min(MAX_ZOOM, update.zoom)));
        } else {
            final int width = view.getWidth() - 2 * update.padding;
            final int height = view.getHeight() - 2 * update.padding;
            if (width <= 0 || height <= 0)
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
            final double west = Projection.x(update.bounds.southwest.longitude);
            double east = Projection.x(update.bounds.northeast.longitude);
            if (east < west)
                east += 1;
            final double north = Projection.y(update.bounds.northeast.latitude);
            final double south = Projection.y(update.bounds.southwest.latitude);
            final double zoom = Math.min(log2(width / (256 * (east - west))), log2(height / (256 * (south - north))));
            final double x = (west + east) / 2;
            final double y = (north + south) / 2;
            camera = new CameraPosition(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180),
                    (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (idleListener != null)
                    idleListener.onCameraIdle();
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag; the real call throws SecurityException when no location permission is
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The device's last known location, or null when none is known or the location layer is off.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        // Returns the first enabled provider's last known fix, not a fix tracked by a location
        // layer as on the real map.
        final LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null)
                return location;
        }
        return null;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }
}

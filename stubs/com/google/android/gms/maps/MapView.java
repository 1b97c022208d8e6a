/*
 * Stand-in for the Google Maps Android API, which needs Google Play services on a device:
 * only the members this app calls, under their real names. The view draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands the map to the callback on the main thread, once the calls of the current step are done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * onCreate, onResume, onPause and onLowMemory do nothing here; the real view needs them to run
     * the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setOnCameraIdleListener(null);
    }

    public void onLowMemory() {
    }
}

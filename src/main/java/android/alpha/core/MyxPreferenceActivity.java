/*
 * Lets the user edit one item of a serialized list, with a map view owned here and passed to the
 * fragment. onCreate parses the list from the launching intent, hands the item at "MYX_POS" to a
 * new MyxPreferenceFragment and forwards the map view's lifecycle calls. finish asks the fragment
 * to rebuild that item, puts it back at the same position and returns the whole list, serialized
 * again, with the position as the activity result.
 */
package android.alpha.core;

import alpha.core.model.Item;
import alpha.core.model.io.ItemParser;
import alpha.core.model.io.ItemSerializer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.google.android.gms.maps.MapView;

import java.io.IOException;
import java.util.List;

public class MyxPreferenceActivity extends Activity {
    private MapView mapView;

    private MyxPreferenceFragment fragment;

    protected MyxPreferenceFragment getFragment() {
        return fragment;
    }

    /**
     * Works only once the fragment has loaded its preference screen, so it must not be called
     * before the fragment's view exists.
     */
    protected void removePreferences(Preference... preferences) {
        for (final Preference preference : preferences) {
            fragment.getPreferenceScreen().removePreference(preference);
        }
    }

    private int position;

    private List<Item> items;

    @Override
    public void finish() {
        try {
            // The edited item replaces the original at its old index, so every other item of the
            // list goes back unchanged.
            items.set(position, fragment.buildItem());
            final Intent intent = new Intent();
            intent.putExtra("MYX",
                    ItemSerializer.serialize(
                            items));
            intent.putExtra("MYX_POS", position);
            setResult(1502, intent);
            super.finish();
        } catch (IOException e) {
            Log.e("finish", "finish", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragments are not restored when the activity is recreated: a new fragment gets the
        // item from the intent below, and a restored one would have none.
        super.onCreate(null);
        setContentView(R.layout.myx_preference);
        fragment = new MyxPreferenceFragment();
        // The commit is asynchronous, so the fragment's onCreate and onCreateView run after this
        // method has set the map view and the item.
        getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        mapView = findViewById(R.id.x_map);
        mapView.onCreate(savedInstanceState);
        // Hands the map view to the fragment, which requests the map from it; the map arrives
        // later through onMapReady.
        fragment.setMapView(mapView);
        try {
            position = getIntent().getIntExtra("MYX_POS", -1);
            items = ItemParser.parse(getIntent().getStringExtra("MYX"), true);
            // setItem must run before the fragment builds its view, since loadPreferences reads
            // the item there.
            fragment.setItem(items.get(position));
        } catch (IOException e) {
            Log.e("onCreate", "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
}

/*
 * Drives the AlertXPreferences activity under Robolectric. The activity receives a serialized item
 * list in "MYX" and the index to edit in "MYX_POS", and shows that item in a preference fragment
 * beside a map. Preference edits, camera moves and the "around" toggle all update the same state:
 * the distance summary, the radius circle and the camera. The activity returns the edited list
 * when it finishes. Each step idles the main looper so posted map and UI work runs before
 * assertions.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.io.ItemParser;
import alpha.core.model.io.ItemSerializer;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import bratavia.android.alpha.AlertXPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyxPreferenceActivityTest {
    private AlertXPreferences activity;
    private MyxPreferenceFragment f;
    private GoogleMap map;
    private String first;

    /**
     * Both list entries share one location, distance and data so only the name distinguishes them.
     */
    private static Item item(String name) {
        final Item item = new Item();
        item.name = name.toCharArray();
        item.distance = "5";
        item.latitude = 48.85;
        item.longitude = 2.35;
        item.options = 9;
        item.xs = "3c".toCharArray();
        item.dataString = "5|10|20";
        return item;
    }

    @Before
    public void open() throws Exception {
        final List<Item> items = Arrays.asList(item("Lyon"), item("Paris"));
        // Serialized form of the untouched first item, later compared with the returned list to
        // prove only index 1 changed.
        first = ItemSerializer.serialize(items.subList(0, 1));
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertXPreferences.class)
                .putExtra("MYX", ItemSerializer.serialize(items)).putExtra("MYX_POS", 1);
        activity = Robolectric.buildActivity(AlertXPreferences.class, intent).setup().get();
        f = activity.getFragment();
        ((MapView) activity.findViewById(R.id.x_map)).getMapAsync(m -> map = m);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void edit(Preference preference, Object value) {
        // Calls the listener directly instead of going through a dialog, then idles so the
        // fragment's follow-up work completes.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        idle();
    }

    private void click(Preference preference) {
        final ListView list = activity.findViewById(android.R.id.list);
        // Finds the preference's row in the fragment list and clicks it, as a user tap would.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference)
                list.performItemClick(null, i, i);
        idle();
    }

    private void assertCircle(double radius, double lat, double lng) {
        // radiusCircle is private to the fragment and read reflectively. The radius is in metres,
        // so 5 km appears as 5000.
        final Circle circle = ReflectionHelpers.getField(f, "radiusCircle");
        assertEquals(radius, circle.getRadius(), 0);
        assertEquals(new LatLng(lat, lng), circle.getCenter());
    }

    @Test
    public void showsEditsAndReturnsTheItem() throws Exception {
        assertEquals("Paris", f.namePreference.getSummary());
        assertEquals("5 Kms around 48.85, 2.35", f.distancePreference.getSummary());
        // Options 9 appear as the separate flags 1 and 8. The data "5|10|20" yields the min and
        // max summary.
        assertEquals("[1, 8]", f.optionsPreference.getValues().toString());
        assertEquals("3c", f.xPreference.getValue());
        assertEquals("Min 10, Max 20", f.minMaxPreference.getSummary());
        for (String key : new String[]{"alert", "min_max", "email"})
            assertNull(f.findPreference(key));
        assertCircle(5000, 48.85, 2.35);
        final float zoom = map.getCameraPosition().zoom;

        edit(f.namePreference, "Bordeaux");
        assertEquals("Bordeaux", f.namePreference.getSummary());
        edit(f.distancePreference, "10");
        assertEquals("10 Kms around 48.85, 2.35", f.distancePreference.getSummary());
        // Doubling the distance zooms the camera out by one level.
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 0.01);
        assertCircle(10000, 48.85, 2.35);
        // An empty max drops it from the summary.
        edit(f.minMaxPreference, new String[]{"1", ""});
        assertEquals("Min 1", f.minMaxPreference.getSummary());

        // Moving the camera drives the distance back: zoom 10 there becomes 13 km centred on the
        // new target.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.5, 2.5), 10));
        idle();
        assertEquals("13 Kms around 48.5, 2.5", f.distancePreference.getSummary());
        assertCircle(13000, 48.5, 2.5);
        final CameraPosition moved = map.getCameraPosition();
        // Re-entering the distance the camera already shows must not move the camera again.
        edit(f.distancePreference, "13");
        assertSame(moved, map.getCameraPosition());

        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.3);
        location.setLongitude(5.4);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Toggling "around" recentres everything on the last GPS fix.
        click(f.aroundPreference);
        assertEquals("13 Kms around 43.3, 5.4", f.distancePreference.getSummary());
        assertEquals(43.3, map.getCameraPosition().target.latitude, 0.001);
        assertCircle(13000, 43.3, 5.4);

        activity.finish();
        assertEquals(1502, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        // The edited position comes back unchanged, and item 1 carries the new name, distance,
        // data, location and around flag, with options and xs untouched.
        assertEquals(1, result.getIntExtra("MYX_POS", -1));
        final List<Item> items = ItemParser.parse(result.getStringExtra("MYX"), false);
        assertEquals(first, ItemSerializer.serialize(items.subList(0, 1)));
        final Item item = items.get(1);
        assertEquals("Bordeaux|13|13|1||43.3|5.4|true|9|3c", new String(item.name) + "|" + item.distance + "|"
                + item.dataString + "|" + item.latitude + "|" + item.longitude + "|" + item.around + "|"
                + item.options + "|" + new String(item.xs));
    }

    @Test
    public void editorSurvivesEarlyEditsBadDistancesNoLocationAndRecreation() {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertXPreferences.class)
                .putExtra("MYX", first).putExtra("MYX_POS", 0);
        // Only create has run, so the edits below reach the fragment before its map and views are
        // live.
        final ActivityController<AlertXPreferences> early = Robolectric.buildActivity(AlertXPreferences.class, intent).create();
        final MyxPreferenceFragment e = early.get().getFragment();
        edit(e.distancePreference, "10");
        edit(e.aroundPreference, true);
        early.start().resume().visible();
        idle();
        // The early distance still reaches the circle once the activity becomes visible.
        assertEquals(10000, ((Circle) ReflectionHelpers.getField(e, "radiusCircle")).getRadius(), 0);
        early.recreate();
        idle();
        // After recreation the summary reverts to the intent's 5 km, so early edits are not
        // carried across.
        assertEquals("5 Kms around 48.85, 2.35", early.get().getFragment().distancePreference.getSummary());

        // An empty distance is ignored. "around" checks without a known location and keeps the old
        // centre.
        edit(f.distancePreference, "");
        click(f.aroundPreference);
        assertTrue(f.aroundPreference.isChecked());
        assertEquals("5 Kms around 48.85, 2.35", f.distancePreference.getSummary());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 18));
        idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 10));
        idle();
        // Zooming in and back out leaves a single 13 km circle, so redraws replace the circle
        // rather than add one.
        assertCircle(13000, 48.85, 2.35);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "circles")).size());
    }

    @Test
    public void focusingTheNameSelectsItsText() {
        click(f.namePreference);
        final EditText text = f.namePreference.getEditText();
        assertTrue(text.hasFocus());
        assertEquals(0, text.getSelectionStart());
        // Clicking the name focuses its field, selects all of "Paris" (5 chars) and shows the soft
        // keyboard.
        assertEquals(5, text.getSelectionEnd());
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}

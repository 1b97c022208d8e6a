/*
 * Edits one Item through preference widgets and a map: the widgets show and change the name,
 * distance, options, min/max, email and "around" flag, while the map shows the center and a circle
 * for the distance. Typing a distance moves the camera to fit the circle; moving the map by hand
 * recomputes the distance and, unless "around" is checked, the center. The suppressCameraUpdate
 * flag keeps the two directions from feeding back into each other. setItem and setMapView must be
 * called before the view is created, and the caller collects the result with buildItem.
 */
package android.alpha.core;

import alpha.core.model.Item;

import android.alpha.core.util.MinMaxPreference;
import android.alpha.core.util.OptionsPreference;
import android.alpha.core.util.XsPreference;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import common.app.util.FormatUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import lib.geo.calc.spherical.GeoUtils;
import lib.support.Analytics;

import java.util.TimeZone;

public class MyxPreferenceFragment extends PreferenceFragment implements GoogleMap.OnCameraIdleListener, OnMapReadyCallback, EditTextOwner {
    /**
     * The item being edited; every listener writes straight into it, and buildItem returns this
     * same object.
     */
    private Item item;

    public EditTextPreference namePreference;
    public EditTextPreference distancePreference;
    public EditTextPreference emailPreference;
    public PreferenceCategory alertCategory;
    public OptionsPreference optionsPreference;
    public MinMaxPreference minMaxPreference;
    protected CheckBoxPreference aroundPreference;
    public XsPreference xPreference;

    private MapView mapView;

    private GoogleMap map;

    /**
     * Ignore le prochain evenement de la camera apres un deplacement fait par le code.
     */
    private boolean suppressCameraUpdate = false;
    /**
     * Starts at -1 so the first idle event always counts as a zoom change.
     */
    private float lastZoom = -1;
    /**
     * Drawn only for a non-zero distance; null when none is shown.
     */
    private Circle radiusCircle = null;

    private void loadPreferences() {
        updateNameSummary();
        optionsPreference.load(getActivity().getApplicationContext(), item);
        optionsPreference.setValue("" + item.getOptions());
        xPreference.load(getActivity().getApplicationContext(), item);
        xPreference.setValue(item.xs == null ? "" : new String(item.xs));
        aroundPreference.setChecked(item.around);
        updateEmailSummary();
        updateDistanceSummary();
        updateMinMaxSummary();

        // Index 0 of the data array holds the distance, 1 the minimum and 2 the maximum; missing
        // entries show as empty fields.
        final Object[] params = item.getDataAsArray();
        final String min = params.length > 1 ? params[1].toString() : "";
        final String max = params.length > 2 ? params[2].toString() : "";
        minMaxPreference.setMinMax(min, max);

        // The email field is only shown in debug builds.
        if (!Analytics.debug)
            getPreferenceScreen().removePreference(emailPreference);
    }

    private void fitCameraToRadius() {
        // Before the map arrives there is nothing to move; onMapReady fits the camera then.
        if (map == null)
            return;
        // The distance is stored as text in kilometres; for example "5" gives 5000 m. Text that is
        // not a number throws NumberFormatException here.
        final Double radiusMeters = Double.parseDouble(item.distance) * 1000;
        final LatLng center = new LatLng(item.latitude, item.longitude);
        // Set before moving the camera so onCameraIdle ignores the event this move causes. Otherwise the
        // distance would be recomputed from the screen and overwrite the typed value.
        suppressCameraUpdate = true;
        if (radiusMeters != 0d) {
            // Met a jour la camera pour que le rayon fasse le tour de la carte.
            LatLngBounds bounds;
            final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // The center and its four offsets at 0, 90, 180 and 270 give a box that holds the
            // whole circle.
            boundsBuilder.include(center);
            boundsBuilder.include(
                    GeoUtils.offset(center, radiusMeters, 0));
            boundsBuilder.include(
                    GeoUtils.offset(center, radiusMeters, 90));
            boundsBuilder.include(
                    GeoUtils.offset(center, radiusMeters, 180));
            boundsBuilder.include(
                    GeoUtils.offset(center, radiusMeters, 270));
            bounds = boundsBuilder.build();
            // Leaves 60 px of padding between the circle and the map edges.
            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 60);
            map.moveCamera(update);
        } else {
            // With no radius the camera is centered at zoom level 1, a world-wide view.
            final CameraUpdate update =
                    CameraUpdateFactory.newLatLngZoom(center, 1);
            map.moveCamera(update);
        }
        updateRadiusCircle();
    }

    /**
     * The circle is created for a non-zero radius when there is none, and removed at radius zero.
     * Otherwise its radius and center are changed only when they differ.
     */
    private void updateRadiusCircle() {
        final Double radiusMeters = Double.parseDouble(item.distance) * 1000;
        final LatLng center = new LatLng(item.latitude, item.longitude);
        if (radiusMeters == 0d) {
            if (radiusCircle != null) {
                radiusCircle.remove();
                radiusCircle = null;
            }
        } else {
            // The map is set here, because fitCameraToRadius checks it first and onCameraIdle is
            // only registered on an existing map.
            if (radiusCircle == null) {
                final CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(center);
                circleOptions.strokeColor(getResources().getColor(R.color.green));
                circleOptions.strokeWidth(2.0f);
                circleOptions.fillColor(getResources().getColor(R.color.green_slight));
                circleOptions.radius(radiusMeters);
                radiusCircle = map.addCircle(circleOptions);
            } else {
                // Comparing first avoids redrawing the circle when nothing changed.
                if (radiusMeters != radiusCircle.getRadius()) {
                    radiusCircle.setRadius(radiusMeters);
                }
                if (!center.equals(radiusCircle.getCenter())) {
                    radiusCircle.setCenter(center);
                }
            }
        }
    }

    private void updateDistanceSummary() {
        distancePreference.setText(item.distance);
        // The summary shows the distance with " Kms" and the rounded center coordinates, filled
        // into the localized template.
        distancePreference.setSummary(String.format(getResources().getString(R.string.android_core_distance_around),
                item.distance + " Kms",
                FormatUtils.roundCoordinate
                        (item.latitude) + ", "
                        + FormatUtils.roundCoordinate(item.longitude)));
    }

    private void updateEmailSummary() {
        emailPreference.setText(item.email);
        emailPreference.setSummary(item.email);
    }

    private void updateNameSummary() {
        // A missing name shows as an empty field.
        final String name = item.name == null ? "" : new String(item.name);
        namePreference.setText(name);
        namePreference.getEditText().setText(name);
        namePreference.setSummary(name);
    }

    /**
     * Builds "min text 10, max text 20" from data entries 1 and 2, skipping empty ones; with only
     * a maximum of 20 the result is "max text 20" with no leading comma.
     */
    private void updateMinMaxSummary() {
        final Object[] filterContent = item.getDataAsArray();
        final StringBuilder builder = new StringBuilder();
        if (filterContent.length > 1
                && !FormatUtils.isEmpty(filterContent[1])) {
            builder.append(getResources().getString(R.string.android_core_min));
            builder.append(" ");
            builder.append(filterContent[1]);
        }
        if (filterContent.length > 2
                && !FormatUtils.isEmpty(filterContent[2])) {
            builder.append(builder.length() == 0 ? "" : ", ");
            builder.append(getResources().getString(R.string.android_core_max));
            builder.append(" ");
            builder.append(filterContent[2]);
        }
        minMaxPreference.setSummary(builder.toString());
    }

    @Override
    public void onCameraIdle() {
        final CameraPosition position = map.getCameraPosition();
        // Camera moves made by fitCameraToRadius are skipped, so the typed distance is kept.
        if (!suppressCameraUpdate) {
            // With "around" checked, the center stays at the device location and is not taken from
            // the camera.
            if (!item.around) {
                item.latitude = FormatUtils.roundCoordinate(position.target.latitude);
                item.longitude = FormatUtils.roundCoordinate(position.target.longitude);
            }

            final Projection projection = map.getProjection();
            final int mapViewHeight = mapView.getHeight();
            final int mapViewWidth = mapView.getWidth();
            // The radius is measured from the screen center to a point 30 px inside the right
            // edge, truncated to whole kilometres; for example 12,800 m gives "12".
            final LatLng center = projection.fromScreenLocation(new Point(mapViewWidth / 2, mapViewHeight / 2));
            final LatLng wEdge = projection.fromScreenLocation(new Point(mapViewWidth - 30, mapViewHeight / 2));
            item.distance = "" + (int) (GeoUtils.distanceBetween(center, wEdge) / 1000d);
            updateDistanceSummary();

            // In "around" mode the circle only needs redrawing when the zoom changes.
            if (!item.around || position.zoom != lastZoom) {
                updateRadiusCircle();
            }
        }
        // Cleared on every idle event, so only the first event after a move by the code is
        // ignored.
        suppressCameraUpdate = false;
        lastZoom = position.zoom;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The 500 ms delay leaves time for the map view to be laid out, which newLatLngBounds with
        // padding needs.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                fitCameraToRadius();
                // The listener is registered only after the first fit, so earlier camera events
                // cannot overwrite the item.
                map.setOnCameraIdleListener(MyxPreferenceFragment.this);
            }
        }, 500);

        map.setMyLocationEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Writes the widget values back into the item and returns it; MyxPreferenceActivity calls it
     * from finish.
     */
    public Item buildItem() {
        // Raw time-zone offset in minutes; for example 3,600,000 ms gives 60.
        item.timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        item.name = namePreference.getText().toCharArray();
        // Each flag is passed as its own value when set and as 0 when not; for example, with only
        // 2 and 8 set, the arguments are 0, 2, 0, 8.
        item.setOptions(
                optionsPreference.isOptionSet((short) 1) ? (short) 1 : (short) 0,
                optionsPreference.isOptionSet((short) 2) ? (short) 2 : (short) 0,
                optionsPreference.isOptionSet((short) 4) ? (short) 4 : (short) 0,
                optionsPreference.isOptionSet((short) 8) ? (short) 8 : (short) 0
                );

        // Hors options.
        item.xs = xPreference.getValue().toCharArray();

        item.around = aroundPreference.isChecked();

        Object[] data = item.getDataAsArray();
        // An empty or null data array is replaced by one slot, so the distance always lands at
        // index 0 and min/max entries are kept when present.
        if (data == null || data.length == 0) data = new Object[1];
        data[0] = item.distance;
        item.setData(data);
        return item;

    }

    /**
     * Must be called before the view is created, because onCreateView loads the widgets from this
     * item.
     */
    public void setItem(Item item) {
        this.item = item;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
        // The map is requested asynchronously; this fragment receives it in onMapReady.
        mapView.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.myx_preference_fragment);

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        distancePreference = (EditTextPreference) findPreference("distance");
        // Focusing the field selects its whole text and shows the keyboard.
        distancePreference.getEditText().setOnFocusChangeListener(new SelectOnFocusListener(this, distancePreference.getEditText(), inputMethodManager));
        distancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String distanceString = item.distance;
                item.distance = newValue == null ? "" : newValue.toString();
                try {
                    Double.parseDouble(item.distance);
                } catch (NumberFormatException e) {
                    // Text that is not a number is refused, and the field shows the previous distance again.
                    item.distance = distanceString;
                }
                if (!item.distance.equals(distanceString))
                    fitCameraToRadius();
                updateDistanceSummary();

                Analytics.hideKeyboard(mapView);
                // Returning false stops the preference from saving the value itself; the item
                // holds the distance, and updateDistanceSummary has already put it in the field.
                return false;
            }
        });
        optionsPreference = (OptionsPreference) findPreference("options");
        minMaxPreference = (MinMaxPreference) findPreference("min_max");
        minMaxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The min/max preference delivers a two-element array, minimum then maximum; the
                // distance stays first in the data.
                final String[] filterContent = (String[]) newValue;
                item.setData(item.distance, filterContent[0],
                        filterContent[1]);
                updateMinMaxSummary();
                return false;
            }
        });
        alertCategory = (PreferenceCategory) findPreference("alert");
        aroundPreference = (CheckBoxPreference) findPreference("around");
        aroundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The center moves to the device location only when the map reports one; otherwise
                // the old center is kept and the camera is fitted to it again.
                item.around = (Boolean) newValue;
                // When the map exists and reports a device location, the center jumps to it.
                if (map != null) {
                    final Location location = map.getMyLocation();
                    if (location != null) {
                        item.latitude = location.getLatitude();
                        item.longitude = location.getLongitude();
                    }
                }
                fitCameraToRadius();
                updateDistanceSummary();

                // Returning true lets the checkbox keep the new state.
                return true;
            }
        });
        xPreference = (XsPreference) findPreference("x");
        emailPreference = (EditTextPreference) findPreference("email");
        emailPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String email = newValue == null ? "" : newValue.toString();
                emailPreference.getEditText().setText(email);
                emailPreference.setSummary(email);
                emailPreference.setText(email);
                item.email = email;
                // As with the name and distance, false keeps the value out of saved preferences;
                // the field and summary are set by hand.
                return false;
            }
        });
        namePreference = (EditTextPreference) findPreference("name");
        namePreference.getEditText().setOnFocusChangeListener(new SelectOnFocusListener(this, namePreference.getEditText(), inputMethodManager));
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String name = newValue == null ? "" : newValue.toString();
                namePreference.getEditText().setText(name);
                namePreference.setSummary(name);
                namePreference.setText(name);
                item.name = name.toCharArray();
                Analytics.hideKeyboard(mapView);
                return false;
            }
        });
    }

    /**
     * The preference views exist only after super.onCreateView, so the widgets are filled here and
     * not in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadPreferences();
        return view;
    }
}

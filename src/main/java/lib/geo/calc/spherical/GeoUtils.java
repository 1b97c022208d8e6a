/*
 * Spherical-Earth helpers in metres for Google Maps LatLng points: offset finds the destination
 * from a start, a distance and a heading, and distanceBetween gives the haversine distance between
 * two points.
 */
package lib.geo.calc.spherical;

import com.google.android.gms.maps.model.LatLng;

/**
 * Positions and distances on a sphere of the Earth's mean radius.
 */
public class GeoUtils {
    /**
     * Mean Earth radius in metres; every distance in this class is in metres.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * The point the given distance in metres away from the start, heading in degrees clockwise from north.
     */
    public static LatLng offset(LatLng from, double distance, double heading) {
        // The distance as an angle at the centre: 111195 m is about 0.01745 rad, one degree, so
        // heading 0 from (0, 0) lands near (1, 0).
        final double angle = distance / EARTH_RADIUS;
        final double bearing = Math.toRadians(heading);
        final double lat = Math.toRadians(from.latitude);
        final double lng = Math.toRadians(from.longitude);
        final double toLat = Math.asin(Math.sin(lat) * Math.cos(angle) + Math.cos(lat) * Math.sin(angle) * Math.cos(bearing));
        final double toLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat),
                Math.cos(angle) - Math.sin(lat) * Math.sin(toLat));
        return new LatLng(Math.toDegrees(toLat), Math.toDegrees(toLng));
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distanceBetween(LatLng from, LatLng to) {
        final double lat1 = Math.toRadians(from.latitude);
        final double lat2 = Math.toRadians(to.latitude);
        final double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(to.longitude - from.longitude) / 2), 2);
        // Rounding can push sqrt(a) slightly above 1 for nearly opposite points; Math.min keeps
        // asin within its domain.
        return EARTH_RADIUS * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}

/*
 * Holds one alert, news item or saved search in public fields that ItemSerializer and ItemParser
 * reach by reflection through the Field names. The helpers pack several values into one '|'-joined
 * string, combine option bits into a short, test state and option bits, and measure the
 * great-circle distance in kilometres from the item's position.
 */
package alpha.core.model;

import java.io.Serializable;

/**
 * An alert, a news item or one of the user's own searches.
 */
public class Item implements Serializable {
    /**
     * The fields that are copied by {@link Category#add(Item, Field...)} and serialized.
     */
    public enum Field {
        /**
         * Each constant must spell a public field of Item exactly, because the parser resolves
         * keys with valueOf and getField; a field left out of this list is neither written nor
         * read back.
         */
        id, code, name, text, summary, imageUrl, url, latitude, longitude, x, state, level, options, suffixChars, xs,
        marker, dataString, beginTime, endTime, expiration, distance, email, around, timezoneOffset
    }

    public String id;
    /**
     * The warning code; its character at index 3 tells the kind of alert.
     */
    public String code;
    public char[] name;
    /**
     * The description.
     */
    public String text;
    public String summary;
    public String imageUrl;
    /**
     * The item's web page.
     */
    public String url;
    public double latitude;
    public double longitude;
    public double x;
    /**
     * Change bits: 1 moved, 2 description changed, 4 options up, 8 options down, 0x10 new warning type, 0x20 title
     * changed.
     */
    public long state;
    public long level;
    public short options;
    /**
     * The warning-type characters.
     */
    public char[] suffixChars;
    /**
     * The warning types the user leaves out of a search.
     */
    public char[] xs;
    public String marker;
    /**
     * Values joined by '|'.
     */
    public String dataString;
    /**
     * Seconds.
     */
    public long beginTime;
    public long endTime;
    public long expiration;
    /**
     * Kilometres, as text; only the user's own searches have one.
     */
    public String distance;
    public String email;
    public boolean around;
    public int timezoneOffset;

    public boolean isMySearch() {
        // Only null is tested, so an empty distance string still marks a search.
        return distance != null;
    }

    public String getData() {
        return dataString;
    }

    public void setData(Object... values) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null values become empty slots: setData("a", null, 3) gives "a||3".
            builder.append(i == 0 ? "" : "|").append(values[i] == null ? "" : values[i]);
        }
        dataString = builder.toString();
    }

    public Object[] getDataAsArray() {
        // The limit -1 keeps trailing empty slots, so "a||" splits into three strings. Null or ""
        // gives no elements, so a single null passed to setData reads back as zero elements, not
        // one. Every element comes back as a String.
        return dataString == null || dataString.length() == 0 ? new Object[0] : dataString.split("\\|", -1);
    }

    public short getOptions() {
        return options;
    }

    public void setOptions(short... values) {
        short sum = 0;
        for (short value : values) {
            // Values are added, not OR-ed, so they must be distinct bits: setOptions(1, 4) gives
            // 5, but setOptions(4, 4) gives 8.
            sum = (short) (sum + value);
        }
        options = sum;
    }

    public boolean hasOption(short bit) {
        return (options & bit) != 0;
    }

    public boolean hasState(long bit) {
        return (state & bit) != 0;
    }

    /**
     * The number of the lowest option set: 1 for bit 1, 2 for bit 2, 3 for bit 4, 4 for bit 8; 0 when none is set.
     */
    public short getFirstOption() {
        // The short is widened to int before counting: options 12 (bits 4 and 8) has two trailing
        // zeros and gives 3.
        return options == 0 ? 0 : (short) (Integer.numberOfTrailingZeros(options) + 1);
    }

    public double getDistance(double lat, double lng) {
        return getDistance(latitude, longitude, lat, lng);
    }

    /**
     * Great-circle distance in kilometres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        // Haversine term; the atan2 of its roots gives the central angle, which the mean radius of
        // 6371 km turns into kilometres.
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

/*
 * Static helpers: text normalization for matching, reflective access to public fields by name for
 * the item parser and serializer, coordinate rounding, a box test on integer coordinates, and
 * comparisons that accept null.
 */
package common.app.util;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.Arrays;

/**
 * Text, coordinate and field helpers shared by the model, the formatter and the editor.
 */
public class FormatUtils {

    /**
     * Lower case, without accents and surrounding spaces, so that "  Éte " and "ete" match.
     */
    public static char[] normalizeChars(char[] chars) {
        // NFD splits an accented letter into its base letter and a combining mark, which \p{M}
        // then removes, so "É" ends as "e" after lower-casing.
        final String decomposed = Normalizer.normalize(new String(chars), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").trim().toLowerCase().toCharArray();
    }

    public static Object getFieldValue(Object object, String name) {
        try {
            // getField reaches only public fields, inherited ones included; a primitive comes back
            // boxed.
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static void setFieldValue(Object object, String name, Object value) {
        try {
            // Reflection also throws IllegalArgumentException when the value's type does not fit
            // the field, such as a Long for an int field.
            field(object, name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(Object object, String name) {
        try {
            // A missing field becomes an IllegalArgumentException that carries the name.
            return object.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * Rounds to the millionth of a degree, the unit of the bounds tests.
     */
    public static double normalizeCoordinate(double value) {
        // 47.3768912 becomes 47.376891.
        return Math.round(value * 1E06) / 1E06;
    }

    /**
     * Rounds to four decimals, about eleven metres, for display and storage of a chosen position.
     */
    public static double roundCoordinate(double value) {
        // 47.37689 becomes 47.3769.
        return Math.round(value * 1E04) / 1E04;
    }

    /**
     * True when (lat, lng) lies in the area from (lat1, lng1) top-left to (lat2, lng2) bottom-right, edges included.
     */
    public static boolean isInside(int lat1, int lng1, int lat2, int lng2, int lat, int lng) {
        // lat1 is the top, so the larger latitude: with corners (47, 8) and (46, 9), point (47, 9)
        // is inside and (48, 8) is not.
        return lat <= lat1 && lat >= lat2 && lng >= lng1 && lng <= lng2;
    }

    public static boolean sameChars(char[] first, char[] second) {
        // Two nulls count as equal, one null as different.
        return Arrays.equals(first, second);
    }

    public static boolean sameText(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEmpty(Object value) {
        // Text made only of whitespace counts as empty.
        return value == null || value.toString().trim().length() == 0;
    }

    public static String asString(char[] chars) {
        return chars == null ? null : new String(chars);
    }
}

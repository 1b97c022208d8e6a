/*
 * Rebuilds items from a JSON array of objects keyed by Item.Field names. Each key picks the public
 * Item field of that name. read uses the field's Java type to choose the JSON getter, and
 * FormatUtils.setFieldValue stores the value. Keys absent from an object leave the field at its
 * Java default of null, zero or false, and JSON and reflection failures all leave as IOException.
 */
package alpha.core.model.io;

import alpha.core.model.Item;

import common.app.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the JSON array that {@link ItemSerializer} writes.
 */
public class ItemParser {

    /**
     * @param ignoreUnknownFields when false, a key that names no {@link Item.Field} fails the parse
     */
    public static List<Item> parse(String json, boolean ignoreUnknownFields) throws IOException {
        final List<Item> items = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final Item item = new Item();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    final Item.Field field;
                    try {
                        field = Item.Field.valueOf(key);
                    } catch (IllegalArgumentException e) {
                        // Keys that name no field are skipped here, and the rest of the object is
                        // still read.
                        if (ignoreUnknownFields)
                            continue;
                        throw new IOException("Unknown field " + key, e);
                    }
                    FormatUtils.setFieldValue(item, field.name(), read(object, key, Item.class.getField(field.name()).getType()));
                }
                items.add(item);
            }
        } catch (JSONException | NoSuchFieldException | NullPointerException e) {
            throw new IOException(e);
        }
        return items;
    }

    private static Object read(JSONObject object, String key, Class<?> type) throws JSONException {
        if (type == char[].class)
            return object.getString(key).toCharArray();
        if (type == double.class)
            return object.getDouble(key);
        if (type == long.class)
            return object.getLong(key);
        if (type == int.class)
            return object.getInt(key);
        if (type == short.class)
            return (short) object.getInt(key);
        if (type == boolean.class)
            return object.getBoolean(key);
        // Any other field type, String included, is read as a JSON string.
        return object.getString(key);
    }
}

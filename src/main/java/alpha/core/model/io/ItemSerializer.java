/*
 * Turns items into the text of a JSON array, one object per item keyed by the Item.Field names, in
 * a form that ItemParser reads back.
 */
package alpha.core.model.io;

import alpha.core.model.Item;

import common.app.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Writes items as a JSON array, one object per item keyed by {@link Item.Field} names.
 */
public class ItemSerializer {

    public static String serialize(List<Item> items) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Item item : items) {
                final JSONObject object = new JSONObject();
                for (Item.Field field : Item.Field.values()) {
                    final Object value = FormatUtils.getFieldValue(item, field.name());
                    // Null references are left out, and the parser turns them back into null;
                    // primitive fields are always written, zeros included.
                    if (value != null) {
                        // A char[] is written as a string, which the parser turns back with
                        // toCharArray.
                        object.put(field.name(), value instanceof char[] ? new String((char[]) value) : value);
                    }
                }
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return array.toString();
    }
}

/*
 * A multi-select list over the four option bits. setValue spreads a decimal sum of bits into the
 * selected entries, and isOptionSet tests one bit against the selection.
 */
package android.alpha.core.util;

import alpha.core.model.Item;

import android.alpha.core.R;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Picks the option bits 1, 2, 4 and 8 of an item.
 */
public class OptionsPreference extends MultiSelectListPreference {
    /**
     * Entry values in ascending bit order; the R.array.options labels must list the same four
     * options in this order.
     */
    private static final String[] BITS = {"1", "2", "4", "8"};

    public OptionsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(Context context, Item item) {
        setEntries(context.getResources().getStringArray(R.array.options));
        setEntryValues(BITS);
    }

    /**
     * @param value the option bits as a decimal number: "9" sets options 1 and 8
     */
    public void setValue(String value) {
        // Bits above 8 are dropped: "6" selects "2" and "4", "16" selects nothing, and null or ""
        // clears the selection.
        final int bits = value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
        final Set<String> values = new HashSet<>();
        for (String bit : BITS) {
            if ((bits & Integer.parseInt(bit)) != 0)
                values.add(bit);
        }
        setValues(values);
    }

    public boolean isOptionSet(short bit) {
        // Matches the decimal text of the bit, so only 1, 2, 4 and 8 can ever be true.
        return getValues().contains(String.valueOf(bit));
    }
}

/*
 * A multi-select list of the warning types, one character each, whose selection travels as a
 * string of those characters. load builds the list with one label per type, setValue selects the
 * characters of a string, and getValue joins the selected ones back together.
 */
package android.alpha.core.util;

import alpha.core.model.Item;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Picks the warning types that a search leaves out, each one character.
 */
public class XsPreference extends MultiSelectListPreference {
    /**
     * The warning types that have a name, "android.core.al2" followed by the type.
     */
    private static final String TYPES = "123456789acd";

    public XsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(Context context, Item item) {
        final String[] names = new String[TYPES.length()];
        final String[] values = new String[TYPES.length()];
        for (int i = 0; i < TYPES.length(); i++) {
            values[i] = String.valueOf(TYPES.charAt(i));
            // Every type needs a string resource of this name; getIdentifier returns 0 for a
            // missing one, and getString then throws.
            names[i] = context.getString(context.getResources().getIdentifier("android.core.al2" + values[i], "string",
                    context.getPackageName()));
        }
        setEntries(names);
        setEntryValues(values);
    }

    /**
     * @param value the characters of the types left out
     */
    public void setValue(String value) {
        final Set<String> values = new HashSet<>();
        // Duplicate characters collapse in the set; characters outside TYPES are kept here but
        // never come back from getValue.
        for (char type : value.toCharArray()) {
            values.add(String.valueOf(type));
        }
        setValues(values);
    }

    /**
     * The characters of the types left out, in the order of the list.
     */
    public String getValue() {
        final StringBuilder value = new StringBuilder();
        // Walking TYPES fixes the order: after setValue("c1") this returns "1c".
        for (int i = 0; i < TYPES.length(); i++) {
            if (getValues().contains(String.valueOf(TYPES.charAt(i))))
                value.append(TYPES.charAt(i));
        }
        return value.toString();
    }
}

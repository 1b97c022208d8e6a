/*
 * A dialog preference with two text fields, for a minimum and a maximum. setMinMax supplies the
 * values the fields show on the next opening. A confirmed dialog passes the edited pair to the
 * change listener and keeps it for the next opening.
 */
package android.alpha.core.util;

import android.alpha.core.R;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Edits a minimum and a maximum in one dialog; the change listener gets {@code String[]{min, max}}.
 */
public class MinMaxPreference extends DialogPreference {
    /**
     * Empty until setMinMax is called, so the first dialog shows blank fields.
     */
    private String min = "";
    private String max = "";
    private EditText minText;
    private EditText maxText;

    public MinMaxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.min_max);
    }

    public void setMinMax(String min, String max) {
        this.min = min;
        this.max = max;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        minText = view.findViewById(R.id.min);
        maxText = view.findViewById(R.id.max);
        minText.setText(min);
        maxText.setText(max);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog skips this block, so the listener is not called and the earlier pair
        // stays.
        if (positiveResult) {
            final String[] value = {minText.getText().toString(), maxText.getText().toString()};
            callChangeListener(value);
            // The item, not this preference, stores the pair; the dialog opens again on it.
            setMinMax(value[0], value[1]);
        }
    }
}

package android.alpha.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Selects all the text of an EditText and shows the keyboard when it gains the focus.
 */
class SelectOnFocusListener implements View.OnFocusChangeListener {
    final EditTextOwner owner;
    final EditText text; // the text to select
    final InputMethodManager inputMethodManager;

    SelectOnFocusListener(EditTextOwner owner, EditText text, InputMethodManager inputMethodManager) {
        this.owner = owner;
        this.text = text;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Posted so that the selection runs after the focus change is handled.
        if (hasFocus)
            text.post(new SelectAllRunnable(this));
    }
}

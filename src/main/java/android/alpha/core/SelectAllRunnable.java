/*
 * Runs after an EditText gains focus: selects all its text, then asks for the soft keyboard,
 * reading both objects from the listener that posted it.
 */
package android.alpha.core;

import android.view.inputmethod.InputMethodManager;

class SelectAllRunnable implements Runnable {
    final SelectOnFocusListener listener;

    SelectAllRunnable(SelectOnFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.text.selectAll();
        // Shows the soft keyboard for the EditText.
        listener.inputMethodManager.showSoftInput(listener.text, InputMethodManager.SHOW_IMPLICIT);
    }
}

/*
 * Sends error reports and events to the Android log under one tag, with a helper for hiding the
 * soft keyboard alongside.
 */
package lib.support;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Error and event reporting, written to the log: this build has no analytics service.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Debug builds show the e-mail preference and log skipped notifications.
     */
    public static final boolean debug = false;

    public static void reportError(Context context, Throwable e, boolean fatal) {
        // The throwable's stack trace is logged with "fatal" or "error" as the message.
        Log.e(TAG, fatal ? "fatal" : "error", e);
    }

    public static void reportErrorWithDetail(Context context, Throwable e, String detail, boolean fatal) {
        Log.e(TAG, (fatal ? "fatal: " : "error: ") + detail, e);
    }

    public static void logEvent(Context context, String name, String value) {
        Log.i(TAG, name + ": " + value);
    }

    public static void hideKeyboard(View view) {
        // A null view is ignored.
        if (view == null)
            return;
        final InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window, because its token names the window that owns the
        // keyboard; flags 0 hide the keyboard however it was opened.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

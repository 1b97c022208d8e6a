/*
 * Receives a broadcast and reads two flags from the default shared preferences, both false when
 * missing. When either is set, it starts the app's service in the foreground. The action name is
 * built from the category string resource, and the intent goes through
 * NotificationScheduler.toServiceIntent.
 */
package android.alpha.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Demarre le service si l'option "startup" ou la barre de notification est activee.
 */
public class Startup extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean startup = preferences.getBoolean("startup", false);
        final boolean notificationBar = preferences.getBoolean("bar", false);
        if (startup || notificationBar) {
            final Intent startIntent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
            ContextCompat.startForegroundService(context, NotificationScheduler.toServiceIntent(context, startIntent));
        }
    }
}

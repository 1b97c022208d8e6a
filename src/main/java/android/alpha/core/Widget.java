/*
 * Home-screen widget provider that asks the app's service to refresh the notification bar on
 * updates and on option changes. It logs analytics events when the first widget is added and when
 * the last is removed. On deletion it may stop the service if nothing else needs it.
 */
package android.alpha.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import lib.support.Analytics;

public class Widget extends AppWidgetProvider {

    private void sendRefreshIntent(Context c) {
        Intent i = new Intent("android.intent.action.SERVICE_" + c.getResources().getString(R.string.category_id_app));
        // The service reads this extra as a request to redraw the notification bar.
        i.putExtra("REFRESH_NOTIFICATION_BAR", true);
        ContextCompat.startForegroundService(c, NotificationScheduler.toServiceIntent(c, i));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        sendRefreshIntent(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean notificationBar = preferences.getBoolean("bar", false);
        final boolean startup = preferences.getBoolean("startup", false);
        // The service is stopped only when neither the "bar" nor the "startup" flag is set,
        // exactly one widget id is deleted, and the device runs API 26 or later.
        if (!notificationBar && !startup && appWidgetIds.length == 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.stopService(NotificationScheduler.getServiceIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Analytics.logEvent(context, "client", "widget_remove");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Analytics.logEvent(context, "client", "widget_add");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        sendRefreshIntent(context);
    }

}

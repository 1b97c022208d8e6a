/*
 * Runs as a sticky foreground service that turns pushed JSON alerts into one notification each,
 * and on every start redraws a summary bar notification and the home-screen widgets. A start with
 * a "GCM" intent parses the "items" extra, adds the items to the shared shownItems category and
 * formats each one's title, location and extras. Every start then rebuilds the bar text from all
 * shown items and pushes it to both the foreground notification and the widgets. A one-shot alarm
 * to AlarmReceiver is armed fifteen minutes ahead at creation, and again whenever an intent
 * carries REFRESH_NOTIFICATION_BAR_ALARM, while the "bar" preference is on.
 */
package android.alpha.core;

import alpha.core.model.Category;
import alpha.core.model.Item;
import alpha.core.model.io.ItemParser;

import app.alerts.BaseItemFormatter;
import app.alerts.ItemFormatter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import lib.support.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pushed alerts as notifications and keeps the notification bar and the widgets up to date.
 */
public class NotificationScheduler extends Service {
    /**
     * Each alert notification uses this id with the item's id as its tag, so every item gets its
     * own notification and a repeated item id replaces the earlier one.
     */
    static final int NOTIFICATION_ID = 1;
    /**
     * The foreground bar has its own id, so it never collides with the tagged alert notifications.
     */
    static final int BAR_ID = 2;
    static final String CHANNEL_ID = "alerts";

    /**
     * The alerts shown, in the order they came; the formatter finds the items that '5' items name in it.
     */
    private static final Category shownItems = new Category(new ArrayList<Category>(), new ArrayList<Item>());

    private final BaseItemFormatter formatter = new ItemFormatter();

    /**
     * Makes an "android.intent.action.SERVICE_" intent explicit for this service.
     */
    public static Intent toServiceIntent(Context context, Intent intent) {
        return new Intent(intent).setClass(context, NotificationScheduler.class);
    }

    public static Intent getServiceIntent(Context context) {
        return new Intent(context, NotificationScheduler.class);
    }

    public static void cancelNotification(Context context, Item item) {
        // This also drops the item from the bar list, but the bar text only changes on the next
        // onStartCommand.
        shownItems.remove(item);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(item.id, NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        setAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final BaseItemFormatter.Localizer localizer = new NotificationService.StringLocalizer(this);
        // A START_STICKY restart delivers a null intent, which is why every use of the intent in
        // this method is guarded.
        if (intent != null && intent.getBooleanExtra("GCM", false) && intent.hasExtra("items")) {
            try {
                // Unknown keys are skipped, so an alert that carries extra fields still shows.
                final List<Item> items = ItemParser.parse(intent.getStringExtra("items"), true);
                // The batch is added first, so the formatter already finds these items in
                // shownItems while it formats them.
                shownItems.add(items);
                for (Item item : items) {
                    final StringBuilder title = new StringBuilder();
                    final StringBuilder text = new StringBuilder();
                    formatter.appendTitle(shownItems, item, BaseItemFormatter.DisplayMode.notification, title, localizer);
                    formatter.appendLocation(shownItems, item, BaseItemFormatter.DisplayMode.notification, text, localizer);
                    formatter.appendExtras(BaseItemFormatter.DisplayMode.notification, shownItems, item, text, localizer);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .notify(item.id, NOTIFICATION_ID, build(title.toString(), text.toString()));
                }
            } catch (Throwable e) {
                // A failure in parsing or formatting is only reported: items after the failing one
                // get no notification, but the bar below is still rebuilt.
                Analytics.reportError(this, e, false);
            }
        }

        // The bar lists the titles of the alerts shown.
        final StringBuilder bar = new StringBuilder();
        try {
            // appendSeparator puts ", " only between titles, so "Storm" and "Flood" give "Storm,
            // Flood".
            for (Item item : shownItems.items) {
                formatter.appendSeparator(bar, ", ");
                formatter.appendTitle(shownItems, item, BaseItemFormatter.DisplayMode.notification, bar, localizer);
            }
        } catch (IOException e) {
            Analytics.reportError(this, e, false);
        }
        // An empty bar, from no shown items or only untitled ones, shows the no_alerts text
        // instead.
        if (bar.length() == 0)
            bar.append(getString(R.string.no_alerts));
        // Called on every start, so the foreground notification always carries the latest bar
        // text.
        startForeground(BAR_ID, build(getString(R.string.app_name), bar.toString()));

        // The widgets show the bar's text.
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);
        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_text, Html.fromHtml(bar.toString()));
        // All instances of the Widget provider get the same views in one call.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, Widget.class)), views);
        if (intent != null && intent.getBooleanExtra("REFRESH_NOTIFICATION_BAR_ALARM", false))
            setAlarm();
        if (intent != null)
            AlarmReceiver.completeWakefulIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    private Notification build(String title, String text) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(text))
                .build();
    }

    /**
     * Arms the next refresh of the bar while the bar preference is on.
     */
    private void setAlarm() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bar", false))
            return;
        // Request code 0 and the same receiver intent always give one PendingIntent, so each call
        // replaces the pending alarm instead of adding one; ELAPSED_REALTIME does not wake the
        // device when it fires.
        final PendingIntent pending = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}

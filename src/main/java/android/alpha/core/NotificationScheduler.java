package android.alpha.core;

import alpha.core.model.Item;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the pushed alerts as notifications and keeps the notification bar and the widgets up to date.
 */
public class NotificationScheduler extends Service {
    static final int NOTIFICATION_ID = 1;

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
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(item.id, NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package android.alpha.core;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Recoit l'alarme et demande au service de rafraichir la barre de notification.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent("android.intent.action.SERVICE_" + context.getResources().getString(R.string.category_id_app));
        // The alarm extra lets the service tell timed refreshes apart from widget refreshes.
        serviceIntent.putExtra("REFRESH_NOTIFICATION_BAR_ALARM", true);
        // The wake lock keeps the device awake until the scheduler has handled the refresh.
        startWakefulService(context, NotificationScheduler.toServiceIntent(context, serviceIntent));
    }
}

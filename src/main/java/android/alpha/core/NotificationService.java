/*
 * Receives Firebase data messages whose "items" entry holds Base64 text of serialized items, and
 * forwards those items to the app's service. Items that have already expired are dropped. Items
 * with option 8 are sent at once, and the rest wait in a static buffer until no new message has
 * arrived for 20 s, then go out together in one intent. While items wait, their first images are
 * downloaded in the background. At each flush, notifications for earlier items whose expiration
 * has passed are cancelled. The buffers, handler and application context are static, so they are
 * shared by every instance of the service.
 */
package android.alpha.core;

import alpha.core.model.Item;
import alpha.core.model.io.ItemParser;
import alpha.core.model.io.ItemSerializer;

import app.alerts.BaseItemFormatter;
import app.alerts.ItemFormatter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lib.support.Analytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Service Firebase qui recoit les alertes et les transmet au service de notification.
 */
public class NotificationService extends FirebaseMessagingService {

    /**
     * Les alertes recues sont placees dans le buffer de notifications en attente jusqu'a une duree maximale (voir {@link #flushTask}).
     */
    private static Handler handler = new Handler();

    /**
     * Les alertes en attente d'etre notifiees ou en attente d'etre sauvegardee.
     */
    private static Set<Item> pendingItems = new LinkedHashSet<>();

    /**
     * Les alertes envoyees qui ont une expiration, pour annuler leur notification une fois expirees.
     */
    private static Set<Item> shownItems = new LinkedHashSet<>();

    /**
     * Set in onCreate; the static helpers use it and the service must be created first.
     */
    private static Context appContext = null;

    private final BaseItemFormatter formatter = new ItemFormatter();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    private Runnable flushTask = new Runnable() {
        public void run() {
            // Messages arrive on a worker thread and the flush runs on the handler's thread, so both
            // hold the buffer's lock.
            synchronized (pendingItems) {
                try {
                    // An empty buffer sends nothing, but expired notifications are then not
                    // cancelled either.
                    if (pendingItems.size() > 0) {
                        // Stops the image download of this batch before the items are handed on.
                        prefetchTask.cancel(true);
                        cancelExpiredItems();
                        sendItems(pendingItems);
                    }
                } catch (Throwable e) {
                    Analytics.reportError(appContext, e, false);
                } finally { // Garanti que les items en attentes sont oublies
                    // Only items with an expiration are remembered, because only they ever need
                    // cancelling.
                    for (Item item : pendingItems)
                        if (item.expiration > 0)
                            shownItems.add(item);
                    pendingItems.clear();
                }
            }
        }
    };

    /**
     * Expiration is in seconds and compared with milliseconds; for example, expiration 100 with
     * the clock at 150,000 ms is cancelled.
     */
    private static void cancelExpiredItems() {
        final long currentTime = System.currentTimeMillis();
        // Iterates over a copy because the loop removes entries from shownItems.
        final Set<Item> copy = new HashSet<>(shownItems);
        for (Item item : copy) {
            if (item.expiration * 1000 < currentTime) {
                try {
                    NotificationScheduler.cancelNotification(appContext, item);
                    Analytics.logEvent(appContext, "cancel_notification", item.id);
                } catch (Throwable e) {
                    Analytics.reportError(appContext, e, false);
                } finally {
                    // The item is forgotten even if cancelling fails, so it is not retried.
                    shownItems.remove(item);
                }
            }
        }
    }

    /**
     * Bypasses the buffer; such items are never added to shownItems and so are never cancelled
     * later.
     */
    private static void sendImmediately(Item item) {
        final Set<Item> set = new HashSet<>();
        set.add(item);
        sendItems(set);
    }

    private static void sendItems(Set<Item> set) {
        try {
            final Intent i = new Intent("android.intent.action.SERVICE_" + appContext.getResources().getString(R.string.category_id_app));
            i.putExtra("GCM", true);
            // The "GCM" flag and the serialized list in "items" are what the service receives;
            // errors are reported and not rethrown.
            i.putExtra("items", ItemSerializer.serialize(new ArrayList<>(set)));
            ContextCompat.startForegroundService(appContext, NotificationScheduler.toServiceIntent(appContext, i));
        } catch (Throwable e) {
            Analytics.reportError(appContext, e, false);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCM", "onReceive");

        // Les alertes expediees sont expediees immediatement ou placees dans le buffer selon leur type.
        synchronized (pendingItems) {
            if (remoteMessage != null && remoteMessage.getData().containsKey("items")) {
                try {
                    final List<Item> gcmItems = ItemParser.parse(new String(Base64.decode(remoteMessage.getData().get("items"), Base64.DEFAULT)), true);

                    final long currentTime = System.currentTimeMillis();

                    for (Item item : gcmItems) {
                        // Expiration 0 means the item never expires; any other value at or before
                        // the current time drops the item.
                        if (item.expiration != 0 && item.expiration * 1000 <= currentTime) {
                            if (Analytics.debug)
                                Analytics.logEvent(appContext, "skip_notification",
                                        item.id + "_" + currentTime + "_" + item.expiration);
                        } else {
                            final boolean sendImmediately = item.hasOption((short) 8);
                            if (sendImmediately)
                                sendImmediately(item);
                            else
                                pendingItems.add(item);
                        }
                    }

                } catch (Throwable e) {
                    Analytics.reportError(appContext, e, false);
                } finally {
                    if (pendingItems.size() > 0) {
                        // Prefetches over a copy of the buffer, so clearing the buffer at flush
                        // does not disturb the iteration.
                        prefetchTask = new ImagePrefetchTask();
                        prefetchTask.execute(new LinkedHashSet<>(pendingItems));
                        // The pending flush is removed and reposted, so every message that buffers
                        // items pushes the batch back by another 20 s.
                        handler.removeCallbacks(flushTask);
                        handler.postDelayed(flushTask, 20000);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    /**
     * Precharge en arriere-plan les images des alertes.
     */
    public class ImagePrefetchTask extends AsyncTask<Set<Item>, Void, Void> {
        @Override
        protected Void doInBackground(Set<Item>... set) {
            // Only the first image link of each item is fetched, and only when its URL is not
            // empty and it is not already cached.
            for (Item item : set[0]) {
                final List<BaseItemFormatter.ImageLink> imageLinks =
                        getProvider().getImageLinks(null, item, BaseItemFormatter.DisplayMode.notification, localizer, true);
                final boolean hasImage = imageLinks != null
                        && imageLinks.size() > 0 && imageLinks.get(0) != null
                        && !"".equals(imageLinks.get(0).url);
                if (hasImage) {
                    try {
                        if (!com.loopj.android.image.ImageCache.isCached(appContext, imageLinks.get(0).url, true, true))
                            com.loopj.android.image.ImageCache.download(imageLinks.get(0).url, -1, appContext);
                    } catch (Throwable e) {
                        // A failed download is reported, and the loop goes on with the next item.
                        Analytics.reportErrorWithDetail(appContext,
                                e, imageLinks.get(0).url, false);
                    }
                }
            }
            return null;
        }
    }

    private ImagePrefetchTask prefetchTask = new ImagePrefetchTask();

    BaseItemFormatter.Localizer localizer = new StringLocalizer(this);

    /**
     * Finds the texts in the string resources; NotificationScheduler formats its notifications with it too.
     */
    static class StringLocalizer implements BaseItemFormatter.Localizer {
        private final Context context;

        StringLocalizer(Context context) {
            this.context = context;
        }

        @Override
        public String getString(String key, Object... args) {
            // Looks up a string resource by name in this package; when no resource of that name
            // exists the id is 0 and null is returned.
            final int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id > 0 ?
                    context.getResources().getString(id, args)
                    : null;
        }

        @Override
        public String formatDate(long time) {
            // Gives abbreviated relative time, such as minutes ago, at minute resolution.
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        @Override
        public String formatCategory(Item item) {
            // Category and coordinates are left out of the text.
            return "";
        }

        @Override
        public String formatCoordinates(double latitude, double longitude) {
            return "";
        }
    }

    public BaseItemFormatter getProvider() {
        return formatter;
    }
}

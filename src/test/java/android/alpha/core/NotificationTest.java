/*
 * Covers the push-notification pipeline under Robolectric. NotificationService decodes Base64 item
 * lists from push messages and hands them to NotificationScheduler through started-service intents
 * whose "items" extra holds serialized items. The scheduler posts one notification per item,
 * tagged by id, and keeps a foreground bar listing titles that widgets mirror. Other tests cover
 * boot, alarm and widget callbacks that start or stop the scheduler depending on the "startup" and
 * "bar" preferences. Tests advance the main looper by whole seconds to cross the batching window.
 */
package android.alpha.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alpha.core.model.Item;
import alpha.core.model.io.ItemParser;
import alpha.core.model.io.ItemSerializer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Shadow of the system notification manager, used to read posted notifications back by tag.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

    private static Item item(String id, long expiration, int options, String imageUrl) {
        final Item item = new Item();
        item.id = id;
        item.code = "fr-2";
        item.name = ("Title " + id).toCharArray();
        item.text = "text";
        item.expiration = expiration;
        item.options = (short) options;
        item.imageUrl = imageUrl;
        return item;
    }

    private static RemoteMessage message(Item... items) throws Exception {
        // Mirrors the push payload: serialized items, Base64-encoded, under the "items" data key.
        return new RemoteMessage.Builder("x").addData("items",
                Base64.getEncoder().encodeToString(ItemSerializer.serialize(Arrays.asList(items)).getBytes())).build();
    }

    private static List<String> ids(Intent intent) throws Exception {
        final List<String> ids = new ArrayList<>();
        // Uses lenient parsing and keeps only ids, so assertions compare which items were
        // forwarded and in what order.
        for (Item item : ItemParser.parse(intent.getStringExtra("items"), true))
            ids.add(item.id);
        return ids;
    }

    /** Starts the scheduler with the next intent sent to it; null when there is none. */
    private ServiceController<NotificationScheduler> schedule() {
        final Intent intent = shadowApp.getNextStartedService();
        return intent == null ? null
                : Robolectric.buildService(NotificationScheduler.class, intent).create().startCommand(0, 1);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String title(String tag) {
        // Notifications are posted with the item id as tag under one shared id, so the tag alone
        // selects an item's notification.
        return notifications.getNotification(tag, NotificationScheduler.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private String text(String tag) {
        return notifications.getNotification(tag, NotificationScheduler.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String bar(ServiceController<NotificationScheduler> scheduler) {
        // The bar is the scheduler's last foreground notification. Its text is also what widgets
        // show.
        return shadowOf(scheduler.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushedItemsBecomeNotifications() throws Exception {
        // A local server returns 3 bytes for any path and counts hits, so image downloads can be
        // counted without a network.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final AtomicInteger requests = new AtomicInteger();
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        server.start();
        final String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Runs AsyncTasks inline so image fetches finish before onMessageReceived returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Expirations are in epoch seconds, so "old" is already expired, and "soon" expires 2 s
        // from now.
        final long now = System.currentTimeMillis() / 1000;

        service.onMessageReceived(message(item("old", now - 10, 0, null), item("now", 0, 8, null),
                item("soon", now + 2, 0, images + "soon"), item("kept", 0, 0, images + "kept")));
        // "old" is dropped. "now" is forwarded at once, while the two items with images are held
        // back after both images are fetched (2 requests).
        assertEquals(Arrays.asList("now"), ids(shadowApp.peekNextStartedService()));
        schedule();
        assertEquals("Title now", title("now"));
        assertEquals(2, requests.get());
        // Held items are released together only once 20 s have passed, not at 19.
        idle(19);
        assertNull(shadowApp.peekNextStartedService());
        idle(1);
        assertEquals(Arrays.asList("soon", "kept"), ids(shadowApp.peekNextStartedService()));
        // The bar lists every shown title in order, including the earlier "now".
        assertTrue(bar(schedule()).contains("Title now, Title soon, Title kept"));
        assertEquals("Title soon", title("soon"));
        assertEquals("Title kept", title("kept"));

        // Waits until "soon" has expired, so the next batch must cancel its notification.
        Thread.sleep(Math.max(0, (now + 2) * 1000 + 10 - System.currentTimeMillis()));
        service.onMessageReceived(message(item("next", 0, 0, images + "next")));
        assertEquals(3, requests.get());
        idle(20);
        assertEquals(Arrays.asList("next"), ids(shadowApp.getNextStartedService()));
        assertNull(notifications.getNotification("soon", NotificationScheduler.NOTIFICATION_ID));
        // The unexpired "kept" survives the cleanup that removes "soon".
        assertNotNull(notifications.getNotification("kept", NotificationScheduler.NOTIFICATION_ID));

        service.onMessageReceived(message(item("last", 0, 0, null)));
        idle(5);
        // A message without "items" does not restart the window: "last" still goes out 20 s after
        // it arrived.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("other", "1").build());
        idle(14);
        assertNull(shadowApp.peekNextStartedService());
        idle(1);
        assertEquals(Arrays.asList("last"), ids(shadowApp.getNextStartedService()));
        server.stop(0);
    }

    @Test
    public void batchMarksAndLinksThroughShownItems() throws Exception {
        final Item marked = item("marked", 0, 0, null);
        marked.marker = "m";
        final Item named = item("named", 0, 0, "named/page");
        final Item linked = item("linked", 0, 0, "linked/page");
        final Item alone = item("alone", 0, 0, "alone/page");
        linked.code = alone.code = "fr-5";
        // dataString points an item at another item's id. A matching shown item supplies the link,
        // and an unknown id falls back to the item's own path.
        linked.dataString = "named";
        alone.dataString = "missing";
        final Intent intent = new Intent().putExtra("GCM", true)
                .putExtra("items", ItemSerializer.serialize(Arrays.asList(marked, linked, named, alone)));
        Robolectric.buildService(NotificationScheduler.class, intent).create().startCommand(0, 1);
        // A marker prefixes the title with "*** ".
        assertEquals("*** Title marked", title("marked"));
        assertTrue(text("linked").endsWith("More information on http://www.volcanodiscovery.com/named/page"));
        assertTrue(text("alone").endsWith("More information on http://www.volcanodiscovery.com/alone/page"));
    }

    @Test
    public void pushRedrawsEveryWidget() throws Exception {
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Every widget instance must receive the same bar text.
        final int[] ids = {widgets.createWidget(Widget.class, R.layout.widget), widgets.createWidget(Widget.class, R.layout.widget)};
        final Intent intent = new Intent().putExtra("GCM", true)
                .putExtra("items", ItemSerializer.serialize(Arrays.asList(item("pushed", 0, 0, null))));
        final String bar = bar(Robolectric.buildService(NotificationScheduler.class, intent).create().startCommand(0, 1));
        assertTrue(bar.contains("Title pushed"));
        for (int id : ids)
            assertEquals(bar, ((TextView) widgets.getViewFor(id)).getText().toString());
    }

    @Test
    public void bootStartsSchedulerWhenWanted() {
        final Startup startup = new Startup();
        startup.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowApp.getNextStartedService());
        for (String key : new String[]{"startup", "bar"}) {
            // Preferences are cleared each pass, so each key alone must be enough to start the
            // scheduler on boot.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putBoolean(key, true).commit();
            startup.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(NotificationScheduler.class.getName(),
                    shadowApp.getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void alarmAndWidgetsRefreshTheBar() {
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(Widget.class, R.layout.widget);
        final Widget widget = (Widget) widgets.getAppWidgetProviderFor(id);
        // Widget creation may already have started services. Clearing them makes the next checks
        // see only this test's intents.
        shadowApp.clearStartedServices();

        widget.onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, null);
        // Changing widget options asks the scheduler to refresh the bar.
        assertTrue(shadowApp.getNextStartedService().getBooleanExtra("REFRESH_NOTIFICATION_BAR", false));
        widget.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        final ServiceController<NotificationScheduler> scheduler = schedule();
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) scheduler.get().getSystemService(Application.ALARM_SERVICE));
        // With "bar" off, the scheduler sets no alarm but still updates the widget.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(bar(scheduler), ((TextView) widgets.getViewFor(id)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bar", true).commit();
        new AlarmReceiver().onReceive(app, new Intent());
        // With "bar" on, the alarm-triggered start reschedules an alarm aimed back at
        // AlarmReceiver, which keeps the refresh cycle going.
        scheduler.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        // Deleting a widget stops the scheduler only when the bar preference is off.
        widget.onDeleted(app, new int[]{id});
        assertNull(shadowApp.getNextStoppedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bar", false).commit();
        widget.onDeleted(app, new int[]{id});
        assertEquals(NotificationScheduler.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());

        // Remembers how many Analytics log lines exist, so only the lines from enable and disable
        // are checked.
        final int logged = ShadowLog.getLogsForTag("Analytics").size();
        widget.onEnabled(app);
        widget.onDisabled(app);
        assertEquals("client: widget_add", ShadowLog.getLogsForTag("Analytics").get(logged).msg);
        assertEquals("client: widget_remove", ShadowLog.getLogsForTag("Analytics").get(logged + 1).msg);
    }
}

/*
 * Robolectric tests for the push path, in which a local wss gateway feeds JSON events to
 * LinkxPushService, which the tests start through Dart calls on MainActivity. Results are read
 * from outside the service: the linkx_flutter_push preferences, the notifications held by the
 * shadow NotificationManager, the service's ringtonePlayer and connection fields, and the events
 * the Dart helper records. open() builds a new gateway and a set-up MainActivity for every test,
 * and close() shuts the gateway down, so no socket or port is shared between tests. The gateway
 * answers on MockWebServer's own threads, so steps that depend on it wait on a condition with
 * Dart.waitFor instead of idling a looper.
 */
package buzz.linkx.linkx_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import top.haloim.app.R;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric's application, through which every preference, broadcast and service start in
     * these tests goes; the manager's shadow lists what was posted.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * A new gateway with its own port for each test; close() shuts its server down afterwards.
     */
    private PushGateway gateway;
    private ActivityController<MainActivity> activity;
    private Dart dart;

    @Before
    public void open() throws Exception {
        gateway = new PushGateway();
        // Granted before MainActivity is built, so nothing from setup onward runs without the
        // notification permission.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // setup() drives the activity through create, start and resume, so it is in the foreground
        // when push starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Tied to this activity; callRingsUntilCancelled swaps in a new one after this activity is
        // destroyed.
        dart = new Dart(activity.get());
    }

    @After
    public void close() throws Exception {
        gateway.close();
    }

    private SharedPreferences preferences() {
        // The push code's own preferences, read directly: "state" holds the connection state, and
        // the message tests also read "processed" and "message_notifications".
        return app.getSharedPreferences("linkx_flutter_push", Context.MODE_PRIVATE);
    }

    private String state() {
        // Gives "" while no state is stored, so a waitFor condition on a state stays false until
        // the service writes one.
        return preferences().getString("state", "");
    }

    private ServiceController<LinkxPushService> start(String gatewayUrl) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("user_id", "u1");
        settings.put("token", "t1");
        settings.put("gateway", gatewayUrl);
        // push/start must answer with a single list that holds one null answer; Dart.runStarted
        // then hands back a controller for the LinkxPushService that the call started.
        assertEquals(Collections.singletonList(Collections.singletonList(null)), dart.call("push", "start", settings));
        return Dart.runStarted(LinkxPushService.class);
    }

    /** Starts push, waits for the socket and closes MainActivity, so that the service notifies. */
    private ServiceController<LinkxPushService> connectInBackground() {
        ServiceController<LinkxPushService> service = start(gateway.url());
        // Both parts matter: the stored state says the service sees the link as up, and a non-null
        // gateway.socket means onOpen has run, without which gateway.send would fail on a null
        // socket.
        Dart.waitFor(() -> "connected".equals(state()) && gateway.socket != null);
        // The destroyed activity stays destroyed; a test that needs the app in front builds a new
        // MainActivity.
        activity.pause().stop().destroy();
        return service;
    }

    /** The notifications posted beside the service's own. */
    private List<Notification> posted() {
        List<Notification> posted = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        // The service's notification on the linkx_connection channel is dropped so that counts
        // cover only message and call notifications.
        posted.removeIf(notification -> "linkx_connection".equals(notification.getChannelId()));
        return posted;
    }

    private int shown() {
        return posted().size();
    }

    /**
     * Reads the title that the notification builder stored in the extras.
     */
    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void bootStartsPushOnlyAfterBootOrUpdate() {
        // Both actions must start LinkxPushService with refresh false; the default of true makes a
        // missing extra fail the check too.
        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Broadcasts are delivered on the main looper, so it is idled before the started
            // service is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes the intent off the list, so each pass sees only its own
            // start.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LinkxPushService.class.getName(), started.getComponent().getClassName());
            assertFalse(started.getBooleanExtra("refresh", true));
        }
        // Called directly, bypassing the manifest's intent filters, so only the receiver's own
        // check can refuse this action.
        new LinkxBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectionConnectsReconnectsAndStops() {
        ServiceController<LinkxPushService> service = start(gateway.url());
        // Read at once after start, before any wait: the state must already be "connecting".
        assertEquals("connecting", state());
        Dart.waitFor(() -> "connected".equals(state()) && gateway.socket != null);
        // push/state answers with the stored state, wrapped the same way as push/start's answer.
        assertEquals(Collections.singletonList(Collections.singletonList("connected")), dart.call("push", "state", null));

        gateway.drop();
        // After the 1001 close, the stored state must become "reconnecting".
        Dart.waitFor(() -> "reconnecting".equals(state()));
        // Advances the main looper's clock by one second and runs what falls due, so a reconnect
        // that the service scheduled there within that time takes place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dart.waitFor(() -> "connected".equals(state()));

        dart.call("push", "stop", null);
        // push/stop must ask Android to stop the service.
        assertEquals(LinkxPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a service on stopService, so the test destroys it; only
        // then are state "disconnected" and a null connection expected.
        service.destroy();
        assertEquals("disconnected", state());
        assertNull(service.get().connection);
    }

    @Test
    public void gatewayThatIsNotWssIsUnauthorized() {
        start("ws://localhost:" + gateway.server.getPort() + "/push");
        assertEquals("unauthorized", state());
    }

    @Test
    public void messagePostsOneNotificationPerEvent() {
        connectInBackground();
        // The first event carries a title and body, which become the notification's title and
        // text.
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e1\",\"conversation_id\":\"c1\",\"title\":\"Ann\",\"body\":\"hello\"}");
        Dart.waitFor(() -> shown() == 1);
        Notification message = posted().get(0);
        assertEquals("linkx_messages", message.getChannelId());
        assertEquals("Ann", title(message));
        assertEquals("hello", message.extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens MainActivity with the raw event JSON under linkx_push_payload;
        // resumeAndTapsReachTheService shows that extra reaching Dart.
        Intent tap = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("linkx_push_payload").contains("\"event_id\":\"e1\""));

        // A repeated event, one for another user and one without event_id post nothing; the last
        // event, which has no title or body, shows that they were all read.
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e1\",\"conversation_id\":\"c2\"}");
        gateway.send("{\"user_id\":\"u2\",\"event_id\":\"e2\",\"conversation_id\":\"c3\"}");
        gateway.send("{\"user_id\":\"u1\",\"conversation_id\":\"c4\"}");
        // A line that is not JSON must be skipped without stopping the events after it.
        gateway.send("not json");
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e3\",\"conversation_id\":\"c5\"}");
        Dart.waitFor(() -> shown() == 2);
        Notification plain = posted().get(1);
        // With no title or body, the notification falls back to the title "Halo" and a fixed text.
        assertEquals("Halo", title(plain));
        assertEquals("收到一条新消息", plain.extras.getString(Notification.EXTRA_TEXT));
        // The set holds one entry per message notification posted, two here.
        assertEquals(2, preferences().getStringSet("message_notifications", null).size());
        // Processed event ids, separated by newlines in arrival order: e1, then e3. The repeated
        // e1 is not added again, and u2's e2, the event without an id and the bad line leave no
        // entry.
        assertEquals("e1\ne3", preferences().getString("processed", ""));
    }

    @Test
    public void callRingsUntilCancelled() {
        Uri ringtone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.linkx_call_ringtone);
        // Registers a 1000 ms duration and no preparation delay for the ringtone source, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<LinkxPushService> service = connectInBackground();

        // This invite, with expires_at 1, posts no notification: the only one shown is Bob's e2.
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e1\",\"event_type\":\"call_invite\",\"conversation_id\":\"k0\",\"expires_at\":1}");
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e2\",\"event_type\":\"call_invite\",\"conversation_id\":\"k1\",\"title\":\"Bob\"}");
        Dart.waitFor(() -> shown() == 1);
        Notification call = posted().get(0);
        assertEquals("linkx_calls", call.getChannelId());
        assertEquals("Bob", title(call));
        assertEquals("收到新的通话邀请", call.extras.getString(Notification.EXTRA_TEXT));
        // Ongoing, so the user cannot swipe the ringing call away.
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("接听", call.actions[0].title);
        assertEquals("拒绝", call.actions[1].title);
        // The first action's intent carries linkx_call_action "accept".
        assertEquals("accept", shadowOf(call.actions[0].actionIntent).getSavedIntent().getStringExtra("linkx_call_action"));
        // A 60000 ms timeout, the same minute by which callTimesOut advances the clock.
        assertEquals(60000L, call.getTimeoutAfter());
        // The service's ringtonePlayer field is read directly; STARTED means the ringtone is
        // playing.
        MediaPlayer player = service.get().ringtonePlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The app comes to the front; the caller gives up, and Dart hears of it.
        dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e3\",\"event_type\":\"call_cancelled\",\"conversation_id\":\"k1\"}");
        // Cancelling k1 must remove the call notification.
        Dart.waitFor(() -> shown() == 0);
        // The player is released (shadow state END) and the field cleared, so nothing keeps
        // ringing.
        assertNull(service.get().ringtonePlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The first event the new Dart sees is the call_event for the cancellation.
        assertEquals("call_event", ((List<?>) dart.events.get(0)).get(0));

        // While the engine is attached an invite goes to Dart and rings nothing.
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e4\",\"event_type\":\"call_invite\",\"conversation_id\":\"k2\"}");
        // The second recorded event carries the e4 invite's JSON as its second element.
        Dart.waitFor(() -> dart.events.size() == 2);
        assertTrue(((List<?>) dart.events.get(1)).get(1).toString().contains("\"event_id\":\"e4\""));
        assertEquals(0, shown());
    }

    @Test
    public void callTimesOut() {
        connectInBackground();
        gateway.send("{\"user_id\":\"u1\",\"event_id\":\"e1\",\"event_type\":\"call_invite\",\"conversation_id\":\"k1\"}");
        Dart.waitFor(() -> shown() == 1);
        // Advances the main looper by the 60 s timeout; afterwards the call notification must be
        // gone, even though nothing cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, shown());
    }

    @Test
    public void resumeAndTapsReachTheService() {
        // Push is marked enabled first; with that set, the resume must start the service with
        // cancel_call set.
        preferences().edit().putBoolean("enabled", true).apply();
        // pause() then resume() runs onResume again on the activity that is already set up.
        activity.pause().resume();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("cancel_call", false));

        // A new intent, such as a notification tap delivers, carrying the payload extra.
        activity.newIntent(new Intent(app, MainActivity.class).putExtra("linkx_push_payload", "{\"event_id\":\"e1\"}"));
        // No idle is needed, because the tap reaches Dart before newIntent returns.
        List<?> tap = (List<?>) dart.events.get(0);
        assertEquals("notification_tap", tap.get(0));
        // The payload string is passed on unchanged under the "payload" key.
        assertEquals("{\"event_id\":\"e1\"}", ((Map<?, ?>) tap.get(1)).get("payload"));
    }
}

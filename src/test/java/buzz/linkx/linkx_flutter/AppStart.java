package buzz.linkx.linkx_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=AppStart -Devents=FILE`. It connects
 * push to the gateway replacement as Dart would, leaves the app, sends each line of FILE (a JSON
 * event) and prints the push state and each notification posted or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the notifications seen at the last report, keyed by id, which is what the next report
     * diffs against.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();

    @Test
    public void start() throws Exception {
        Uri ringtone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.linkx_call_ringtone);
        // The shadow MediaPlayer can prepare only data sources it has info for; here that is a
        // duration of 1000 ms with no preparation delay, so the ringtone can play when a call
        // rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Try-with-resources closes the gateway even if an assertion or wait fails.
        try (PushGateway gateway = new PushGateway()) {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            Dart dart = new Dart(activity.get());
            Map<String, Object> settings = new HashMap<>();
            settings.put("user_id", "u1");
            settings.put("token", "start-token");
            // gateway.url() points the service at the local gateway instead of a real one.
            settings.put("gateway", gateway.url());
            dart.call("push", "start", settings);
            shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
            // Takes the intent that push.start queued and runs the service as the system would.
            ServiceController<LinkxPushService> service = Dart.runStarted(LinkxPushService.class);
            // Waits for both the saved state and the gateway's socket, because the service can
            // report connected before the gateway has recorded a socket to send on.
            Dart.waitFor(() -> "connected".equals(state()) && gateway.socket != null);
            // Leaving the app detaches the engine, so the service notifies by itself.
            activity.pause().stop().destroy();
            System.out.println("state: " + state());
            report();
            // Without -Devents, only the state and the notifications after start are printed.
            String events = System.getProperty("events");
            if (events != null) {
                for (String line : Files.readAllLines(Paths.get(events))) {
                    // Blank lines are skipped, so FILE may contain spacing.
                    if (!line.trim().isEmpty()) {
                        System.out.println("event: " + line);
                        gateway.send(line);
                        // The event goes out from the test thread and arrives on OkHttp's thread,
                        // and it is handled only once posted work runs; settle gives it that time.
                        settle();
                        report();
                    }
                }
                System.out.println("state: " + state());
            }
            // The service is destroyed inside the try block, before the gateway closes.
            service.destroy();
        }
    }

    private String state() {
        // Gives an empty string until the service has saved a state.
        return app.getSharedPreferences("linkx_flutter_push", Context.MODE_PRIVATE).getString("state", "");
    }

    private static void settle() throws InterruptedException {
        // 20 rounds of idling plus a 25 ms sleep, about half a second in all, let work posted from
        // other threads reach the main looper and run.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private void report() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification active : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(active.getId(), active.getNotification());
        }
        for (Map.Entry<Integer, Notification> entry : now.entrySet()) {
            // Compared by identity, so an id whose Notification object changed is printed as
            // posted again.
            if (shown.get(entry.getKey()) != entry.getValue()) {
                System.out.println("posted " + describe(entry.getKey(), entry.getValue()));
            }
        }
        for (Map.Entry<Integer, Notification> entry : shown.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                System.out.println("removed " + describe(entry.getKey(), entry.getValue()));
            }
        }
        // The current snapshot replaces shown, so the next report diffs against it.
        shown.clear();
        shown.putAll(now);
    }

    private static String describe(int id, Notification notification) {
        List<CharSequence> actions = new ArrayList<>();
        // actions is null on a notification that has no buttons.
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                actions.add(action.title);
            }
        }
        // Prints the id, the channel in brackets, title: text, then the action titles only when
        // there are any.
        return id + " [" + notification.getChannelId() + "] "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (actions.isEmpty() ? "" : " actions " + actions);
    }
}

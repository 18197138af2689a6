/*
 * Runs screen sharing as a foreground service. Each start command builds an ongoing notification
 * on the linkx_screen_share channel that reopens MainActivity, promotes the service to the
 * foreground, and records the result in ScreenShareState. If promotion throws, it tries a second
 * start path, marks sharing inactive and stops itself. onDestroy also marks sharing inactive and
 * removes the notification.
 */
package buzz.linkx.linkx_flutter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import top.haloim.app.R;

import unnamed.ForegroundServiceCompat;
import unnamed.NotificationBuilderCompat;
import unnamed.NotificationChannelsCompat;
import unnamed.NotificationTimeoutCompat;
import unnamed.ScreenShareSession;
import unnamed.ScreenShareState;

public final class LinkxScreenService extends Service {
    /**
     * Serves as both the foreground notification id and the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 7130;
    /**
     * Static, so it is shared process-wide and outlives any single service instance.
     */
    public static ScreenShareSession shareSession;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26, so both channel setup calls are skipped
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelsCompat.prepareChannels();
            manager.createNotificationChannel(NotificationTimeoutCompat.createChannel());
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers this
        // intent to its onNewIntent instead of creating a new instance.
        Intent launch = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent, and FLAG_IMMUTABLE
        // keeps its contents from being filled in by the sender.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationBuilderCompat builder = new NotificationBuilderCompat(this, "linkx_screen_share");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilderCompat.limitCharSequenceLength("Halo 正在共享屏幕");
        builder.contentText = NotificationBuilderCompat.limitCharSequenceLength("点击返回会议，可停止共享");
        // The ongoing flag stops the user from swiping the notification away, and only-alert-once
        // keeps later updates silent.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.contentIntent = pending;
        Notification notification = builder.build();
        try {
            // From API 29 the start goes through ForegroundServiceCompat; older releases use the
            // plain startForeground call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.start(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            ScreenShareState.setActive(true);
            // START_NOT_STICKY means the system will not recreate the service after killing it.
            return START_NOT_STICKY;
        } catch (Exception ignored) {
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    ForegroundServiceCompat.startApi34(this, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception ignoredAgain) {
            }
            ScreenShareState.setActive(false);
            // Sharing failed, so stop, whether or not the fallback start reached the foreground.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag here resets it however the service ends, including after the failure
        // path's stopSelf.
        ScreenShareState.setActive(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}

/*
 * Builds and finds the incoming call channel, builds the screen share channel, and sets a
 * notification's timeout, all through APIs of level 26 and later.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The incoming call and screen share channels, and the call notification's timeout.
 */
public final class NotificationTimeoutCompat {
    private NotificationTimeoutCompat() {
    }

    public static NotificationChannel createCallChannel() {
        // High importance so an incoming call shows as a heads-up notification.
        return new NotificationChannel("linkx_calls", "来电", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel findCallChannel(NotificationManager manager) {
        // Returns null when the channel has not been created yet.
        return manager.getNotificationChannel("linkx_calls");
    }

    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {
        // The system cancels the notification once durationMs has passed, unless it is cancelled
        // before.
        builder.setTimeoutAfter(durationMs);
    }

    public static NotificationChannel createChannel() {
        // Low importance, so the screen share notification stays quiet.
        return new NotificationChannel("linkx_screen_share", "屏幕共享", NotificationManager.IMPORTANCE_LOW);
    }
}

/*
 * Static factories for the app's notification channels, helpers that adjust channel settings, and
 * thin wrappers around the API 26 notification builder and audio focus calls.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The app's notification channels and the audio focus calls of API 26 and later.
 */
public final class NotificationChannelsCompat {
    private NotificationChannelsCompat() {
    }

    /**
     * Callers may call this before creating channels; it has no effect.
     */
    public static void prepareChannels() {
        // Nothing to prepare: each channel is built whole by its create method.
    }

    /**
     * Low importance: the connection channel shows without sound or a heads-up.
     */
    public static NotificationChannel createConnectionChannel() {
        return new NotificationChannel("linkx_connection", "连接", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createMessageChannel() {
        // High importance lets message notifications make sound and peek onto the screen.
        return new NotificationChannel("linkx_messages", "消息", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createActiveCallChannel() {
        // Low importance, so the ongoing call notification stays quiet.
        return new NotificationChannel("linkx_active_call", "通话中", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Keeps the connection channel from adding an app icon badge.
     */
    public static void applyConnectionSettings(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Enables vibration on the channel passed in.
     */
    public static void applyChannelDefaults(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void applyCallSettings(NotificationChannel channel) {
        // The push service plays its own ringtone, so the channel stays silent.
        channel.setSound(null, null);
        // Public visibility shows the whole call notification on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * The two-argument builder exists from API 26, so callers must check the version first.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // AUDIOFOCUS_GAIN requests focus for an unknown duration, asking other apps to stop
        // playing.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static int requestFocus(AudioManager audioManager, AudioFocusRequest request) {
        // Returns the audio manager's result code, for example AUDIOFOCUS_REQUEST_GRANTED; focus
        // is not held unless it is granted.
        return audioManager.requestAudioFocus(request);
    }

    public static int abandonFocus(AudioManager audioManager, AudioFocusRequest request) {
        // The request must be the same object passed to requestFocus for the audio manager to
        // release that focus.
        return audioManager.abandonAudioFocusRequest(request);
    }
}

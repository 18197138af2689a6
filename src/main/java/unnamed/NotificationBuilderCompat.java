/*
 * Gathers the parts of a notification and builds it, adding the channel id only from API 26. The
 * icon and flags are kept on a blank Notification and copied into the built one, with the stored
 * flags added on top of those the builder set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Gathers a notification's parts; notification carries its icon and flags until build().
 */
public final class NotificationBuilderCompat {
    // Longer texts are cut, as the system would otherwise keep all of them.
    private static final int MAX_CHARSEQUENCE_LENGTH = 5120;

    public final Context context;
    public final String channelId;
    /**
     * Used only to carry icon and flags; build copies them into a new notification rather than
     * returning this object.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public String category;

    public NotificationBuilderCompat(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Flags are ORed in, so they only accumulate; nothing here clears one.
     */
    public void setFlag(int flag) {
        notification.flags |= flag;
    }

    public Notification build() {
        Notification.Builder builder;
        // Notification channels exist from API 26, so channelId is used only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(category);
        Notification built = builder.build();
        // ORing keeps the flags the builder set and adds the stored ones, so a flag set through
        // setFlag survives the build.
        built.flags |= notification.flags;
        return built;
    }

    /**
     * build does not apply this limit; callers shorten texts themselves. Example: a 6000-character
     * text returns its first 5120 characters, and null passes through unchanged.
     */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }
}

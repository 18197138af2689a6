/*
 * Wraps the three-argument startForeground, which takes a foreground service type and exists from
 * API 29, so callers only pick which variant to use.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * startForeground with a service type, which exists from API 29.
 */
public final class ForegroundServiceCompat {
    private ForegroundServiceCompat() {
    }

    /**
     * types is passed through unchanged as the foreground service type mask, under notification id
     * 7120.
     */
    public static void startForegroundWithType(Service service, Notification notification, int types) {
        service.startForeground(7120, notification, types);
    }

    /**
     * start and startApi34 use the same notification id 7130 and differ only in the declared
     * foreground type, media projection here.
     */
    public static void start(Service service, Notification notification) {
        service.startForeground(7130, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    /**
     * Same id as start, declaring the remote messaging foreground type instead.
     */
    public static void startApi34(Service service, Notification notification) {
        service.startForeground(7130, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    }
}

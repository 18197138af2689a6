/*
 * Wraps the Activity calls that let a window show over the lock screen and turn the screen on.
 */
package unnamed;

import android.app.Activity;

/**
 * The lock screen calls of API 27 and later.
 */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}

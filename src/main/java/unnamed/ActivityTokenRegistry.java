/*
 * Keeps a lookup from window token to the activity that owns it, so a token can later be resolved
 * back to its activity; registering a token again replaces its earlier activity, as HashMap.put
 * does.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;

import java.util.HashMap;

/**
 * The activities whose window tokens were registered, by token.
 */
public final class ActivityTokenRegistry {
    public final HashMap<IBinder, Activity> activities = new HashMap<>();

    public void registerWindowToken(IBinder token, Activity activity) {
        activities.put(token, activity);
    }
}

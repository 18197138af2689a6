/*
 * Links Dart's "push" channel to LinkxPushService and MainActivity. Settings from Dart are written
 * to the "linkx_flutter_push" preferences, which the service and getToken read, and the service is
 * started or stopped to match. Taps on push notifications reach Dart as "notification_tap" through
 * eventSink. onMethodCall reads hostActivity, so that field must be set before calls arrive.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import buzz.linkx.linkx_flutter.LinkxPushService;
import buzz.linkx.linkx_flutter.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the push service and MainActivity to Dart's "push" channel. The state is process-wide, so
 * the fields are static; an instance only answers the channel.
 */
public final class PushBridge implements MethodChannel.MethodCallHandler {
    /**
     * serviceRunning, engineAttached and foreground are only declared here; their values come from
     * elsewhere.
     */
    public static boolean serviceRunning;
    public static boolean engineAttached;
    public static boolean foreground;
    /**
     * When null, taps on notifications are not forwarded to Dart.
     */
    public static MethodChannel eventSink;
    /**
     * The activity whose preferences, settings screen and executor onMethodCall uses.
     */
    public static MainActivity hostActivity;

    public static void startPushService(Context context, boolean refresh) {
        Intent intent = new Intent(context, LinkxPushService.class).putExtra("refresh", refresh);
        // From API 26 a start from the background must promise a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static String getToken(Context context) {
        // Returns "" when no token has been saved, never null.
        String token = context.getSharedPreferences("linkx_flutter_push", Context.MODE_PRIVATE).getString("token", "");
        return token == null ? "" : token;
    }

    /**
     * Only an intent from a push notification carries a payload; any other intent is not Dart's
     * business.
     */
    public static void dispatchIntent(Activity activity, Intent intent) {
        // A null intent is treated like one with no payload.
        String payload = intent == null ? null : intent.getStringExtra("linkx_push_payload");
        // Reading the static field once keeps the null check and the use on the same channel.
        MethodChannel sink = eventSink;
        if (payload == null || sink == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("payload", payload);
        // The call action may be absent, in which case Dart receives null for it.
        arguments.put("linkx_call_action", intent.getStringExtra("linkx_call_action"));
        // A null callback asks for no answer, so nothing waits on Dart here.
        sink.invokeMethod("notification_tap", arguments, null);
    }

    @Override
    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        MainActivity activity = hostActivity;
        // Every method reads or writes this one preferences file, so Dart and the service share
        // the same settings.
        SharedPreferences preferences = activity.getSharedPreferences("linkx_flutter_push", Context.MODE_PRIVATE);
        switch (method) {
            case "start": {
                Map settings = (Map) arguments;
                // apply writes in the background, so the service started next may read the old
                // values if it starts first.
                preferences.edit()
                        .putString("user_id", (String) settings.get("user_id"))
                        .putString("token", (String) settings.get("token"))
                        .putString("gateway", (String) settings.get("gateway"))
                        .putBoolean("enabled", true)
                        .apply();
                // refresh drops a socket opened with the old settings.
                startPushService(activity, true);
                result.success(null);
                return;
            }
            case "stop":
                // The enabled flag is cleared before the service is stopped; the other saved
                // settings are kept.
                preferences.edit().putBoolean("enabled", false).apply();
                activity.stopService(new Intent(activity, LinkxPushService.class));
                result.success(null);
                return;
            case "state":
                // Returns "disconnected" until a state has been saved.
                result.success(preferences.getString("state", "disconnected"));
                return;
            case "openNotificationSettings":
                activity.openNotificationSettings();
                result.success(null);
                return;
            case "saveFile": {
                Map file = (Map) arguments;
                // The result is passed on and answered later, so nothing is answered here.
                activity.saveFile((String) file.get("source"), (String) file.get("name"), (String) file.get("type"), result);
                return;
            }
            case "videoThumbnail": {
                Map video = (Map) arguments;
                // The thumbnail work runs on the activity's executor, off the calling thread, and
                // answers result when it is done.
                activity.executor.execute(new CallbackTask((String) video.get("path"), (String) video.get("dir"), activity, result));
                return;
            }
            default:
                result.notImplemented();
        }
    }
}

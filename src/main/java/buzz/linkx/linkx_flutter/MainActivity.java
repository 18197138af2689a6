/*
 * Hosts the Flutter UI and connects it to the platform. It forces the zh-CN locale: through a
 * per-context configuration before API 33, or app-wide through LocaleManager from API 33. It wires
 * the push channel and a CallController when the engine attaches, and unwires them on engine
 * cleanup and on destroy. Lifecycle callbacks keep PushBridge.foreground and the controller's
 * resumed flag matched to visibility. When push is enabled, resuming also asks LinkxPushService to
 * cancel a call. Intents that carry call actions or call-invite payloads make the window show over
 * the lock screen. File saves run on one background thread and wait for the storage permission
 * below API 29.
 */
package buzz.linkx.linkx_flutter;

import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.CallController;
import unnamed.CallHelper;
import unnamed.MethodChannel;
import unnamed.PigeonMessenger;
import unnamed.PushBridge;
import unnamed.ResultCallback;
import unnamed.SaveFileTask;
import unnamed.Strings;
import unnamed.WindowHelper;

public final class MainActivity extends BaseActivity {
    /**
     * Marks a storage-permission answer as belonging to a pending save; answers with other codes
     * go to the base class.
     */
    private static final int PENDING_SAVE_PERMISSION_REQUEST = 4401;

    /**
     * With a single thread, saves run one at a time in the order they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public CallController callController;
    /**
     * Only one save can wait for the permission dialog; a new request made before the answer
     * replaces all four of these values.
     */
    public ResultCallback pendingSaveResult;
    public String pendingSaveSource;
    public String pendingSaveName;
    public String pendingSaveType;

    @Override
    public void attachBaseContext(Context newBase) {
        Context next;
        // From API 33 the locale is applied through LocaleManager in onCreate, so the base context
        // is passed through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            next = newBase;
        } else {
            // Works on a copy, so the base resources' own configuration is left unchanged.
            Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag("zh-CN"));
            next = newBase.createConfigurationContext(configuration);
        }
        super.attachBaseContext(next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                LocaleManager localeManager = getSystemService(LocaleManager.class);
                if (localeManager != null) {
                    LocaleList target = LocaleList.forLanguageTags("zh-CN");
                    // Sets the locales only when they differ, so the same list is not re-applied
                    // on every create.
                    if (!CallHelper.equal(localeManager.getApplicationLocales(), target)) {
                        localeManager.setApplicationLocales(target);
                    }
                }
            } catch (RuntimeException ignored) {
                Log.w("LinkxLocale", "Unable to synchronize app language");
            }
        }
        handleCallIntent(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(PigeonMessenger messenger) {
        // While the engine is attached, push events go to Dart instead of notifications.
        PushBridge.eventSink = new MethodChannel(messenger, "push");
        PushBridge.eventSink.setHandler(new PushBridge());
        PushBridge.engineAttached = true;
        PushBridge.hostActivity = this;
        // Created once per engine attach; onResume, onPause and onDestroy drive it through its
        // flags and refresh().
        callController = new CallController(this, messenger);
    }

    @Override
    public void cleanUpFlutterEngine() {
        // Undoes configureFlutterEngine, except hostActivity, which is cleared in onDestroy.
        PushBridge.engineAttached = false;
        MethodChannel sink = PushBridge.eventSink;
        if (sink != null) {
            sink.setHandler(null);
        }
        PushBridge.eventSink = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        PushBridge.foreground = true;
        // Only when push has been turned on (enabled defaults to false) does resuming send the
        // cancel_call extra to LinkxPushService; a failure to start the service is ignored.
        SharedPreferences preferences = getSharedPreferences("linkx_flutter_push", MODE_PRIVATE);
        if (preferences.getBoolean("enabled", false)) {
            try {
                startService(new Intent(this, LinkxPushService.class).putExtra("cancel_call", true));
            } catch (Exception ignored) {
            }
        }
        // Null until the engine has been configured, and again after onDestroy.
        CallController controller = callController;
        if (controller != null) {
            controller.resumed = true;
            controller.refresh();
        }
    }

    @Override
    public void onPause() {
        PushBridge.foreground = false;
        CallController controller = callController;
        if (controller != null) {
            controller.resumed = false;
            controller.refresh();
        }
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls see this newest intent instead of the launch intent.
        setIntent(intent);
        handleCallIntent(intent);
        PushBridge.dispatchIntent(this, intent);
    }

    @Override
    public void onDestroy() {
        CallController controller = callController;
        if (controller != null) {
            // Switches the controller off and lets refresh() apply that state before its handler
            // and receiver are detached; an unregister failure, such as for a receiver that was
            // never registered, is ignored.
            controller.enabled = false;
            controller.listening = false;
            controller.refresh();
            controller.channel.setHandler(null);
            try {
                controller.context.unregisterReceiver(controller.receiver);
            } catch (Exception ignored) {
            }
        }
        callController = null;
        PushBridge.hostActivity = null;
        // Queued saves still finish, but no new tasks are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PENDING_SAVE_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Snapshots and clears the pending state first, so each request is used only once; a
        // missing name defaults to "" and a missing type to "file".
        ResultCallback result = pendingSaveResult;
        String source = pendingSaveSource;
        String name = pendingSaveName == null ? "" : pendingSaveName;
        String type = pendingSaveType == null ? "file" : pendingSaveType;
        pendingSaveResult = null;
        pendingSaveSource = null;
        pendingSaveName = null;
        pendingSaveType = null;
        if (result == null || source == null) {
            return;
        }
        // An empty grantResults array means the dialog was dismissed, and that is treated like a
        // denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            result.error("save_failed", "请允许存储权限后再保存", null);
            return;
        }
        executor.execute(new SaveFileTask(this, source, name, type, result, 1));
    }

    public void saveFile(String source, String name, String type, ResultCallback result) {
        // Below API 29 public storage needs the write permission; its answer finishes the save in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            pendingSaveResult = result;
            pendingSaveSource = source;
            pendingSaveName = name;
            pendingSaveType = type;
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PENDING_SAVE_PERMISSION_REQUEST);
            return;
        }
        executor.execute(new SaveFileTask(this, source, name, type, result, 0));
    }

    public void handleCallIntent(Intent intent) {
        // Both extras default to "", including for a null intent, so the checks below never meet
        // null.
        String payload = intent == null ? null : intent.getStringExtra("linkx_push_payload");
        if (payload == null) {
            payload = "";
        }
        String action = intent == null ? null : intent.getStringExtra("linkx_call_action");
        if (action == null) {
            action = "";
        }
        // The payload check is a raw substring match: {"type":"call_invite"} matches, but "type":
        // "call_invite" with a space after the colon does not.
        boolean callIntent = action.equals("accept")
                || action.equals("reject")
                || Strings.contains(payload, "\"event_type\":\"call_invite\"")
                || Strings.contains(payload, "\"type\":\"call_invite\"");
        if (!callIntent) {
            return;
        }
        // From API 27 WindowHelper applies lock-screen display and screen wake; older releases set
        // the equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowHelper.showWhenLocked(this);
            WindowHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    public void openNotificationSettings() {
        // The per-app notification settings screen is tried only from API 26; if no activity
        // handles it, the app details page opened with a URI like package:<packageName> is used
        // instead, and that second start is not guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(settings);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        Intent details = new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + getPackageName())
        );
        startActivity(details);
    }

    public static final int INITIAL_STATE = 0;
}

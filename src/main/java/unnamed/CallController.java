/*
 * Links Dart's "call" channel to the call and screen share services and keeps the activity in step
 * with the call. A "start" call is not answered here: its result is stored under a new ticket in
 * LinkxCallService.callSession and answered later by CallHelper.updateTicket. The enabled and
 * resumed flags both feed refresh, which sets the keep-screen-on flag and registers or unregisters
 * the headset receiver, so refresh must run after either flag changes. Speaker choice and call
 * activity live in static fields of LinkxCallService, which HeadsetReceiver also reads.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import buzz.linkx.linkx_flutter.LinkxCallService;
import buzz.linkx.linkx_flutter.LinkxScreenService;
import buzz.linkx.linkx_flutter.MainActivity;

import java.util.Map;

/**
 * Answers Dart's "call" channel and keeps MainActivity's window and the headset receiver in step
 * with the call. enabled follows the call, resumed the activity.
 */
public final class CallController implements MethodChannel.MethodCallHandler {
    /**
     * This is the MainActivity passed to the constructor; refresh casts it back to Activity to
     * reach its window.
     */
    public final Context context;
    /**
     * One receiver instance is reused, so the same object is always the one registered and
     * unregistered.
     */
    public final BroadcastReceiver receiver = new HeadsetReceiver();
    public final MethodChannel channel;
    public boolean enabled;
    /**
     * True while receiver is registered; it keeps registerReceiver and unregisterReceiver paired,
     * since unregisterReceiver throws for a receiver that is not registered.
     */
    public boolean listening;
    /**
     * Only read here; whoever changes it must call refresh for the window flag to follow.
     */
    public boolean resumed;

    public CallController(MainActivity activity, PigeonMessenger messenger) {
        this.context = activity;
        this.channel = new MethodChannel(messenger, "call");
        // Registering in the constructor means calls on the channel can reach onMethodCall as soon
        // as construction ends.
        this.channel.setHandler(this);
    }

    public void refresh() {
        // The screen stays on only while a call runs in front of the user.
        Window window = ((Activity) context).getWindow();
        if (enabled && resumed) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Registering depends only on enabled, not resumed, so the headset is followed even while
        // the activity is in the background.
        if (enabled && !listening) {
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            listening = true;
        } else if (!enabled && listening) {
            context.unregisterReceiver(receiver);
            listening = false;
        }
    }

    @Override
    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        switch (method) {
            case "start": {
                Map options = (Map) arguments;
                // A new ticket makes every older start stale; the service answers this one.
                long ticket = ++LinkxCallService.currentTicket;
                LinkxCallService.callActive = true;
                // The session is created on the first start and reused afterwards, so earlier
                // pending tickets stay in the same map.
                if (LinkxCallService.callSession == null) {
                    LinkxCallService.callSession = new CallSession();
                }
                LinkxCallService.callSession.pending.put(ticket, result);
                enabled = true;
                refresh();
                // captureMic is true unless Dart passes false explicitly, video only when Dart
                // passes true; for empty options that gives captureMic true and video false.
                startService(new Intent(context, LinkxCallService.class)
                        .putExtra("ticket", ticket)
                        .putExtra("captureMic", !Boolean.FALSE.equals(options.get("captureMic")))
                        .putExtra("video", Boolean.TRUE.equals(options.get("video"))));
                return;
            }
            case "stop":
                // callActive is cleared before refresh and the service stop, so a headset
                // broadcast arriving meanwhile is ignored.
                LinkxCallService.callActive = false;
                enabled = false;
                refresh();
                context.stopService(new Intent(context, LinkxCallService.class));
                result.success(null);
                return;
            case "speaker":
                // The choice is stored even with no call running, so HeadsetReceiver uses it
                // during the next call.
                LinkxCallService.speakerOn = Boolean.TRUE.equals(((Map) arguments).get("on"));
                if (LinkxCallService.callActive) {
                    CallHelper.setSpeakerphoneOn(context.getSystemService(AudioManager.class), LinkxCallService.speakerOn);
                }
                result.success(null);
                return;
            case "startScreenShare":
                // The service answers through ScreenShareState once it knows whether sharing runs.
                LinkxScreenService.shareSession = new ScreenShareSession(result);
                startService(new Intent(context, LinkxScreenService.class));
                return;
            case "stopScreenShare":
                context.stopService(new Intent(context, LinkxScreenService.class));
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * From API 26 startForegroundService is needed for a start from the background, and the
     * service must then enter the foreground itself.
     */
    private void startService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

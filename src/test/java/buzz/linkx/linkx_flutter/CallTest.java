/*
 * Robolectric tests for the call side, reached through the Dart bridge. They cover the call's
 * foreground service and notification, audio mode, focus and speaker routing, the headset
 * receiver, the activity's keep-screen-on flag, and screen sharing. Each test builds MainActivity
 * in open() and sends a call method through Dart. It then runs the service that the method queued,
 * using Dart.runStarted, and checks the shadow system services. Each answer is a list holding
 * Dart's encoded reply, and answer() builds the expected form for comparison.
 */
package buzz.linkx.linkx_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import unnamed.HeadsetReceiver;
import unnamed.ScreenShareState;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private ActivityController<MainActivity> activity;
    private Dart dart;

    @Before
    public void open() {
        // Adds the built-in speaker to the shadow's available communication devices, so that
        // routing to it can be seen through getCommunicationDevice.
        shadowOf(audio).addAvailableCommunicationDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        // The field is static, so each test sets it instead of relying on a value an earlier test
        // left behind.
        LinkxCallService.speakerOn = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(activity.get());
    }

    private List<Object> startCall(boolean captureMic) {
        Map<String, Object> options = new HashMap<>();
        options.put("captureMic", captureMic);
        options.put("video", false);
        return dart.call("call", "start", options);
    }

    /**
     * The encoded reply is a one-element list inside the answer list, so answer(true) is [[true]].
     */
    private static List<Object> answer(Object value) {
        return Collections.singletonList(Collections.singletonList(value));
    }

    private boolean onSpeaker() {
        AudioDeviceInfo device = audio.getCommunicationDevice();
        // A null device means no communication route is set.
        return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    @Test
    public void callGoesForegroundWithItsAudio() {
        // The permission is granted before start, so the service can claim the microphone type.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        List<Object> answer = startCall(true);
        ServiceController<LinkxCallService> service = Dart.runStarted(LinkxCallService.class);
        // A call with the microphone captured and the permission granted runs in the foreground
        // with id 7120, on the linkx_active_call channel, with the microphone type.
        assertEquals(7120, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("linkx_active_call", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(onSpeaker());
        assertTrue(shadowOf(audio).getLastAudioFocusRequest() != null);
        // The start is answered by the service, which is why the answer is checked only after
        // runStarted.
        assertEquals(answer(true), answer);

        // Without the record permission only the non-capture type stays.
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        // A second start with capture still asked for, but now without permission, runs a new
        // service instance.
        startCall(true);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
                Dart.runStarted(LinkxCallService.class).get().getForegroundServiceType());
    }

    @Test
    public void staleStartAnswersFalseAndStopRestoresAudio() {
        // The mode is set to normal first, so the test can see it restored after the call.
        audio.setMode(AudioManager.MODE_NORMAL);
        List<Object> stale = startCall(false);
        // The first start's intent is taken aside, so the second start's intent is the next one
        // runStarted finds.
        Intent staleIntent = shadowOf(app).getNextStartedService();
        List<Object> live = startCall(false);
        ServiceController<LinkxCallService> service = Dart.runStarted(LinkxCallService.class);
        // The first intent runs late, in a separate instance with startId 2, after the live call
        // has begun.
        Robolectric.buildService(LinkxCallService.class, staleIntent).create().startCommand(0, 2);
        // The late start answers false and the live one answers true, and callActive stays true.
        assertEquals(answer(false), stale);
        assertEquals(answer(true), live);
        assertTrue(LinkxCallService.callActive);

        // Stop answers the encoded null and also stops the service.
        assertEquals(answer(null), dart.call("call", "stop", null));
        assertFalse(LinkxCallService.callActive);
        assertEquals(LinkxCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The focus request is read before destroy, so it can be matched against the one that was
        // abandoned.
        Object focus = service.get().audioFocusRequest;
        service.destroy();
        // Destroying the service is what restores the mode, abandons focus, clears the route and
        // turns the speakerphone off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void speakerFollowsDartAndTheHeadset() {
        startCall(false);
        Dart.runStarted(LinkxCallService.class);
        assertTrue(onSpeaker());
        // The map {on: false} moves the route off the speaker, and {on: true} moves it back.
        dart.call("call", "speaker", Collections.singletonMap("on", false));
        assertFalse(onSpeaker());
        dart.call("call", "speaker", Collections.singletonMap("on", true));
        assertTrue(onSpeaker());

        // State 1 is a plugged headset, which takes the route off the speaker; state 0 brings back
        // the speaker.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The broadcast is delivered on the main looper, so the looper is idled before the route
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(onSpeaker());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onSpeaker());
    }

    @Test
    public void controllerFollowsTheActivity() {
        startCall(false);
        // Starting a call keeps the screen on while the activity is resumed, and pausing clears
        // the flag again.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((activity.get().getWindow().getAttributes().flags & keepOn) != 0);
        activity.pause();
        assertEquals(0, activity.get().getWindow().getAttributes().flags & keepOn);

        // No HeadsetReceiver is still registered after the activity is destroyed.
        activity.stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof HeadsetReceiver));
        // Here the reply itself is null, giving [null], unlike the [[null]] that stop gives while
        // the activity is alive.
        assertEquals(Collections.singletonList(null), dart.call("call", "stop", null));
    }

    @Test
    public void screenShareRunsUntilStopped() {
        // Screen share start is answered true only once the screen service has run.
        List<Object> answer = dart.call("call", "startScreenShare", null);
        ServiceController<LinkxScreenService> service = Dart.runStarted(LinkxScreenService.class);
        assertEquals(answer(true), answer);
        // The screen service runs in the foreground with id 7130 on the linkx_screen_share
        // channel.
        assertEquals(7130, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("linkx_screen_share", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        assertEquals(answer(null), dart.call("call", "stopScreenShare", null));
        assertEquals(LinkxScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // After destroy, the shared flag is false again and no notification is left.
        assertFalse(ScreenShareState.active);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}

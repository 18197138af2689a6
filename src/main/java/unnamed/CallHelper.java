/*
 * Static helpers for the call services: answering a pending call start by ticket and routing call
 * sound to or away from the built-in speaker, with a separate path for API 31 and later.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import buzz.linkx.linkx_flutter.LinkxCallService;

import java.util.Objects;

public final class CallHelper {
    private CallHelper() {
    }

    /**
     * Null-safe equality: two nulls are equal, and one null never equals a non-null value.
     */
    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Answers the start request kept for ticket. It is removed first, so each is answered once.
     */
    public static void updateTicket(long ticket, boolean ok) {
        CallSession session = LinkxCallService.callSession;
        // With no session, or with a ticket already answered or never stored, result is null and
        // nothing is answered; for example, a second updateTicket(5, true) does nothing.
        ResultCallback result = session == null ? null : session.pending.remove(ticket);
        if (result != null) {
            result.success(ok);
        }
    }

    public static void setSpeakerphoneOn(AudioManager audioManager, boolean on) {
        // From API 31 the speaker is chosen as the communication device; setSpeakerphoneOn is
        // deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Turning the speaker off clears the chosen device, which returns the route to the
            // system default.
            if (!on) {
                audioManager.clearCommunicationDevice();
                return;
            }
            // The first built-in speaker found is chosen; if none is listed, nothing changes and
            // no error is raised.
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    audioManager.setCommunicationDevice(device);
                    return;
                }
            }
        } else {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}

/*
 * Reacts to headset plug broadcasts while a call runs, routing sound according to the plug state
 * and the speaker choice stored in LinkxCallService.speakerOn.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import buzz.linkx.linkx_flutter.LinkxCallService;

/**
 * During a call a plugged headset takes the sound from the speaker; unplugged, the user's speaker
 * choice comes back.
 */
public final class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Outside a call the broadcast changes nothing, so the speaker route is left alone.
        if (!LinkxCallService.callActive) {
            return;
        }
        // State 1 means plugged in; a missing extra counts as 0. Plugged in gives speaker off;
        // unplugged with speakerOn true gives speaker on.
        boolean pluggedIn = intent.getIntExtra("state", 0) == 1;
        CallHelper.setSpeakerphoneOn(context.getSystemService(AudioManager.class), !pluggedIn && LinkxCallService.speakerOn);
    }
}

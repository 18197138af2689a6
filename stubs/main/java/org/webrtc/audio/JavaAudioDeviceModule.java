// Stand-in for WebRTC's audio device module, which no served package has. Prewarming opens the
// microphone early, so like the real module it fails without the record permission.
package org.webrtc.audio;

import android.content.Context;
import android.content.pm.PackageManager;

public final class JavaAudioDeviceModule {
    public final Context context;

    /**
     * WebRTC builds this module through builder(context); this stub has a public constructor.
     */
    public JavaAudioDeviceModule(Context context) {
        this.context = context;
    }

    public void prewarmRecording(AudioProcessingOptions options) {
        if (context.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("RECORD_AUDIO is not granted");
        }
    }
}

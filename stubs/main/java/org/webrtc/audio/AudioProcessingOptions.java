// Stand-in for WebRTC's audio processing options; the app only hands them on.
package org.webrtc.audio;

public final class AudioProcessingOptions {
}

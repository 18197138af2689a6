// Stand-in for the WebRTC plugin's event sink wrapper: it holds the sink, and b() is its deferred
// error event.
package com.cloudwebrtc.webrtc.utils;

import unnamed.ResultCallback;

public final class AnyThreadSink {
    public final ResultCallback sink;

    public AnyThreadSink(ResultCallback sink) {
        this.sink = sink;
    }

    public static void b(AnyThreadSink target, String code, String message, Object details) {
        target.sink.error(code, message, details);
    }
}

// Stand-in for the WebRTC plugin's result wrapper: it holds the method call's result, and a() is
// its deferred error answer.
package com.cloudwebrtc.webrtc.utils;

import unnamed.ResultCallback;

public final class AnyThreadResult {
    public final ResultCallback result;

    public AnyThreadResult(ResultCallback result) {
        this.result = result;
    }

    public static void a(AnyThreadResult target, String code, String message, Object details) {
        target.result.error(code, message, details);
    }
}

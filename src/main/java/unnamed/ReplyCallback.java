/*
 * Receives the outcome of a web view event sent to Dart; kind is stored, and only a PlatformError
 * is logged.
 */
package unnamed;

import android.util.Log;

/**
 * 6: a web view event's answer from Dart. Nothing waits for it, so only an error is logged.
 */
public final class ReplyCallback {
    public final int kind;

    public ReplyCallback(int kind) {
        this.kind = kind;
    }

    public void reply(Object result) {
        if (result instanceof PlatformError) {
            // Values and nulls are ignored; a PlatformError is logged with its stack trace under
            // the tag WebViewClientHost.
            Log.e("WebViewClientHost", "Dart answered a web view event with an error", (PlatformError) result);
        }
    }
}

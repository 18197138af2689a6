/*
 * Encodes a method call's answer as the list the messenger expects and sends it through the stored
 * reply.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;

/**
 * Encodes the answer to a method call for the messenger: [value] for success, [code, message,
 * details] for an error, null for a method that is not implemented.
 */
public final class MethodResult implements ResultCallback {
    public final PigeonMessenger.Reply reply;

    public MethodResult(PigeonMessenger.Reply reply) {
        this.reply = reply;
    }

    @Override
    public void success(Object result) {
        // Even a null value travels as [null], so a successful null stays distinct from
        // notImplemented's bare null.
        send(Collections.singletonList(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Three elements mark an error; ReplyAdapter reads any list longer than one element this
        // way.
        send(Arrays.asList(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        send(null);
    }

    private void send(Object message) {
        // A caller that sent no reply wants no answer.
        if (reply != null) {
            reply.reply(message);
        }
    }
}

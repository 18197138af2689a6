/*
 * Sends method calls to Dart and receives them from Dart on one named channel. An outgoing call is
 * packed as [method, arguments]; an incoming one is unpacked the same way and handed to the
 * registered MethodCallHandler, which answers through a MethodResult wrapping the messenger's
 * reply.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * A method channel on the messenger. A call travels as [method, arguments] and is answered
 * through MethodResult.
 */
public final class MethodChannel implements PigeonMessenger.Handler {
    /**
     * Implementations must answer through exactly one of the result's methods, or answer later
     * with the result they keep.
     */
    public interface MethodCallHandler {
        void onMethodCall(String method, Object arguments, ResultCallback result);
    }

    public final PigeonMessenger messenger;
    public final String name;
    public MethodCallHandler handler;

    public MethodChannel(PigeonMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * The callback receives Dart's raw reply; PushBridge passes null when it wants no answer.
     */
    public void invokeMethod(String method, Object arguments, PigeonMessenger.Reply callback) {
        messenger.send(name, Arrays.asList(method, arguments), callback);
    }

    /**
     * The handler field is set before registration, so a message arriving right after registration
     * finds it.
     */
    public void setHandler(MethodCallHandler handler) {
        this.handler = handler;
        // A null handler leaves the channel unanswered, as an unknown channel is.
        messenger.setMessageHandler(name, handler == null ? null : this);
    }

    @Override
    public void onMessage(Object message, PigeonMessenger.Reply reply) {
        // message must be a list whose first element is the method name and second the arguments.
        List call = (List) message;
        handler.onMethodCall((String) call.get(0), call.get(1), new MethodResult(reply));
    }
}

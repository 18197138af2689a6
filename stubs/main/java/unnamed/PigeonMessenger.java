// Stand-in for the Flutter engine's binary messenger. Two of them make a pair: what one end
// sends reaches the handler that the other end set for that channel, in the caller's thread, as
// plain Java values (no byte codec). The app holds one end; the other stands where Dart would.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class PigeonMessenger {
    public interface Reply {
        void reply(Object reply);
    }

    public interface Handler {
        void onMessage(Object message, Reply reply);
    }

    public final PigeonMessenger other;
    private final Map<String, Handler> handlers = new HashMap<>();

    public PigeonMessenger() {
        this.other = new PigeonMessenger(this);
    }

    private PigeonMessenger(PigeonMessenger other) {
        this.other = other;
    }

    public void setMessageHandler(String channel, Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, Object message, Reply reply) {
        Handler handler = other.handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else if (reply != null) {
            // Nobody listens on the channel: the engine answers with no reply.
            reply.reply(null);
        }
    }
}

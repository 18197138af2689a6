/*
 * Turns Dart's reply to a message into either a value or a PlatformError and passes it on to the
 * stored ReplyCallback.
 */
package unnamed;

import java.util.List;

/**
 * Turns Dart's reply into a value or a PlatformError for callback: [value] is a success,
 * [code, message, details] an error, and no reply means nobody listens on the channel.
 */
public final class ReplyAdapter implements PigeonMessenger.Reply {
    public final int kind;
    public final ReplyCallback callback;

    public ReplyAdapter(int kind, ReplyCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        // A null or non-list reply means no handler answered, which is reported as the
        // "channel-error" PlatformError.
        if (!(reply instanceof List)) {
            callback.reply(new PlatformError("channel-error", "Unable to establish connection on channel.", ""));
            return;
        }
        List<?> list = (List<?>) reply;
        // A list longer than one element is read as [code, message, details]; a one-element list
        // carries the value itself.
        if (list.size() > 1) {
            callback.reply(new PlatformError((String) list.get(0), (String) list.get(1), list.get(2)));
        } else {
            callback.reply(list.get(0));
        }
    }
}

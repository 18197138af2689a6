/*
 * Sends messages on one named messenger channel, first turning each message into identifiers
 * through the codec, and hands the reply to the caller.
 */
package unnamed;

/**
 * A message channel on the messenger; messages go through codec.
 */
public final class BasicMessageChannel {
    public final PigeonMessenger messenger;
    public final String name;
    public final PigeonCodec codec;
    public final Object taskQueue;

    public BasicMessageChannel(PigeonMessenger messenger, String name, PigeonCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    /**
     * The codec casts message to a List, so message must be a list of arguments; a message of
     * another type fails before anything is sent.
     */
    public void send(Object message, PigeonMessenger.Reply reply) {
        messenger.send(name, codec.encode(message), reply);
    }
}

/*
 * Runtime exception carrying an error's code, message and details, as ReplyAdapter builds it from
 * Dart's reply.
 */
package unnamed;

/**
 * An error as Dart reports it: a code, a message and details.
 */
public final class PlatformError extends RuntimeException {
    public final String code;
    public final Object details;

    public PlatformError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}

/*
 * Interface through which one call from Dart gets its single answer.
 */
package unnamed;

/**
 * The answer to one call from Dart: a value, an error, or word that the call is unknown.
 */
public interface ResultCallback {
    /**
     * result may be null, for a call that returns nothing.
     */
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}

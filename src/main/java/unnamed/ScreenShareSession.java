/*
 * Holds the callback of a screen share start; ScreenShareState.setActive answers it once, then
 * nulls it.
 */
package unnamed;

/**
 * Dart's pending screen share start, until LinkxScreenService knows whether sharing runs.
 */
public final class ScreenShareSession {
    public ResultCallback result;

    public ScreenShareSession(ResultCallback result) {
        this.result = result;
    }
}

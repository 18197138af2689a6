/*
 * Runnable that answers result with a fixed value, so the answer can be posted to another thread.
 */
package unnamed;

/**
 * 29: answers value as the success of result.
 */
public final class ReplyRunnable implements Runnable {
    public final int kind;
    public final ResultCallback result;
    public final Object value;

    public ReplyRunnable(int kind, ResultCallback result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public void run() {
        // result is answered once per run; running it twice answers twice.
        result.success(value);
    }
}

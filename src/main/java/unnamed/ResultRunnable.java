/*
 * Runnable that answers result with a fixed outcome chosen by kind, so the answer can be posted to
 * another thread.
 */
package unnamed;

/**
 * Posts a fixed answer: 4 true, 5 false, 6 a failed thumbnail, 7 a thumbnail that ran out of
 * memory.
 */
public final class ResultRunnable implements Runnable {
    public final ResultCallback result;
    public final int kind;

    public ResultRunnable(ResultCallback result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kinds 4 and 5 answer true and false; 6 and every other kind answer with an error.
        switch (kind) {
            case 4:
                result.success(true);
                return;
            case 5:
                result.success(false);
                return;
            // The error code is what Dart can test; the message is text shown to the user.
            case 6:
                result.error("thumbnail_failed", "无法生成视频缩略图", null);
                return;
            // Kind 7 and any kind not listed above give the out-of-memory error.
            default:
                result.error("thumbnail_out_of_memory", "内存不足，无法生成视频缩略图", null);
        }
    }
}

/*
 * Defers a result's error answer by posting it to LinkxCallService.mainHandler instead of calling
 * the result directly.
 */
package unnamed;

import buzz.linkx.linkx_flutter.LinkxCallService;

/**
 * Wraps a result whose errors may be raised on any thread; they reach it on the main thread.
 */
public final class ChannelResultHolder {
    public final ResultCallback result;

    public ChannelResultHolder(ResultCallback result) {
        this.result = result;
    }

    /**
     * Because the task is posted, error returns at once; the result is answered later, after the
     * calling code has moved on.
     */
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        LinkxCallService.mainHandler.post(new CallbackTask(3, this, errorCode, errorMessage, errorDetails));
    }
}

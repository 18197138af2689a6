/*
 * A Runnable that, once posted, either ends the call alert or reconnects the push service, chosen
 * by kind.
 */
package unnamed;

import buzz.linkx.linkx_flutter.LinkxPushService;

/**
 * 0: the ringing call timed out; 1: the retry delay is over.
 */
public final class ServiceTask implements Runnable {
    public final LinkxPushService service;
    public final int kind;

    public ServiceTask(LinkxPushService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every kind other than 0 reconnects, not only 1.
        if (kind == 0) {
            service.stopCallAlert();
        } else {
            service.connect();
        }
    }
}

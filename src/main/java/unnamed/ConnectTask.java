/*
 * Runs one of two actions chosen by kind on its target: kind 11 runs the holder of an
 * AttachStateListener, any other kind connects a LinkxPushService.
 */
package unnamed;

import buzz.linkx.linkx_flutter.LinkxPushService;

/**
 * 6: connects the push service; 11: runs the work of an AttachStateListener's owner.
 */
public final class ConnectTask implements Runnable {
    public final int kind;
    public final Object target;

    public ConnectTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // target must be of the type its kind expects, or the cast throws ClassCastException when
        // the task runs.
        if (kind == 11) {
            ((io.flutter.plugin.platform.a) ((AttachStateListener) target).holder).run();
        } else {
            ((LinkxPushService) target).connect();
        }
    }
}

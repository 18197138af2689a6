/*
 * Listens for a network becoming available and triggers the push service's connect on its own
 * handler.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import buzz.linkx.linkx_flutter.LinkxPushService;

/**
 * Reconnects as soon as a network is back, without waiting for the retry delay.
 */
public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    /**
     * kind and service are fixed at construction; the callback reaches service's handler and
     * connectRunnable through it.
     */
    public final int kind;
    public final LinkxPushService service;

    public NetworkCallbackImpl(int kind, LinkxPushService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        // Removing before posting keeps at most one pending copy of the connect task.
        service.handler.removeCallbacks(service.connectRunnable);
        service.handler.post(service.connectRunnable);
    }
}

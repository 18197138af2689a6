/*
 * Moves WebSocket events from OkHttp's threads onto the push service's handler, so all connection
 * state changes run on that one thread. The same class serves as both the listener and the posted
 * task. The listener instance builds a fresh instance for each event, carrying the socket and any
 * text, and the run() of that instance applies the event on the handler. An open marks the service
 * connected and clears retries, text is parsed as JSON and handed to handlePushMessage, and
 * closing or failure disconnects and schedules a reconnect.
 */
package unnamed;

import buzz.linkx.linkx_flutter.LinkxPushService;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 5: the listener OkHttp calls on its own threads. It hands each event to the service's handler
 * as a task of kind 0 (open), 1 (text) or 2 (closing or failed).
 */
public final class SocketListener extends WebSocketListener implements Runnable {
    public final int kind;
    public final LinkxPushService service;
    /**
     * Null in the listener instance itself; set only in the instances posted for events.
     */
    public final WebSocket socket;
    public final String text;

    public SocketListener(int kind, LinkxPushService service) {
        this(kind, service, null, null);
    }

    public SocketListener(int kind, LinkxPushService service, WebSocket socket, String text) {
        this.kind = kind;
        this.service = service;
        this.socket = socket;
        this.text = text;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        service.handler.post(new SocketListener(0, service, webSocket, null));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        service.handler.post(new SocketListener(1, service, webSocket, text));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        service.handler.post(new SocketListener(2, service, webSocket, null));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        service.handler.post(new SocketListener(2, service, webSocket, null));
    }

    @Override
    public void run() {
        // A socket that was dropped or replaced meanwhile no longer speaks for the service.
        if (socket != service.connection) {
            return;
        }
        // Kind 0 is an open, 1 is text, and anything else is treated as closing or failure.
        switch (kind) {
            case 0:
                // The saved state "connected" is what AppStart polls for before sending events.
                service.connected = true;
                service.retryCount = 0;
                service.saveState("connected");
                return;
            case 1: {
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    // Text that is not JSON is no event.
                    return;
                }
                // handlePushMessage is static and takes the service as its first argument.
                LinkxPushService.handlePushMessage(service, json);
                return;
            }
            // Closing and failure both arrive here, and neither the close code nor the cause is
            // kept.
            default:
                service.disconnect();
                service.scheduleReconnect();
        }
    }
}

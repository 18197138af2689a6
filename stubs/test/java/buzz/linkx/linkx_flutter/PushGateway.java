// Stand-in for the push gateway: a wss:// endpoint on this machine that upgrades every request to
// a websocket and sends the JSON events it is given. Its certificate is for localhost, and the JVM
// trusts it through the trust-store setting, so no app code learns of it.
package buzz.linkx.linkx_flutter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class PushGateway extends WebSocketListener implements AutoCloseable {
    private static final char[] PASSWORD = "gateway".toCharArray();
    // One certificate for the whole JVM: the default trust manager reads the trust store once.
    private static HeldCertificate certificate;

    public final MockWebServer server = new MockWebServer();
    public volatile WebSocket socket;

    public PushGateway() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(trustedCertificate()).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(PushGateway.this);
            }
        });
        server.start();
    }

    private static synchronized HeldCertificate trustedCertificate() throws Exception {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, PASSWORD);
            store.setCertificateEntry("gateway", certificate.certificate());
            File file = File.createTempFile("gateway", ".p12");
            file.deleteOnExit();
            try (OutputStream output = new FileOutputStream(file)) {
                store.store(output, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return certificate;
    }

    public String url() {
        return "wss://localhost:" + server.getPort() + "/push";
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
    }

    public void send(String event) {
        socket.send(event);
    }

    /** Closes the open socket as a gateway going away would. */
    public void drop() {
        socket.close(1001, "going away");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}

package net.valtavo.nativeirc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * IRC over a TLS socket for ircs:// addresses (port 6697 when none is given). A reader thread
 * reports lines to the listener; writes run in order on their own thread.
 */
final class IrcTcpConnection {
    interface Listener { void onReady(); void onLine(String raw); void onLost(String reason); }
    private final URI uri;
    private final Listener listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile SSLSocket socket;
    private volatile boolean closed = false;

    IrcTcpConnection(URI uri, Listener listener) { this.uri = uri; this.listener = listener; }

    void start() { new Thread(this::run, "valtavo-ircs").start(); }

    private void run() {
        try {
            SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            socket = s;
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 6697), 20_000);
            SSLParameters parameters = s.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS"); s.setSSLParameters(parameters);
            s.startHandshake();
            if (closed) { quietClose(); return; }
            listener.onReady();
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String raw = reader.readLine(); raw != null; raw = reader.readLine())
                if (!raw.isEmpty()) listener.onLine(raw);
            if (!closed) listener.onLost("соединение закрыто сервером");
        } catch (Exception e) {
            if (!closed) listener.onLost(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally { quietClose(); }
    }

    void send(String value) {
        if (closed || value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
            || value.indexOf('\u0000') >= 0) return;
        byte[] bytes = (value + "\r\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 512) return;
        try {
            writer.execute(() -> {
                try { OutputStream out = socket.getOutputStream(); out.write(bytes); out.flush(); }
                catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /** Lines already queued are written first; nothing is reported afterwards. */
    void close() {
        if (closed) return;
        closed = true;
        writer.execute(this::quietClose); writer.shutdown();
    }
    private void quietClose() { try { SSLSocket s = socket; if (s != null) s.close(); } catch (Exception ignored) {} }
}

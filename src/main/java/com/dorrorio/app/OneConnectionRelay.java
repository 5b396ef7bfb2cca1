package com.dorrorio.app;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loopback relay between libVLC and one stream: the player connects to 127.0.0.1, and the relay
 * opens the one upstream connection with the provider's user agent and headers, then passes the
 * status, type, length and body back. At most one upstream connection is open at a time.
 */
final class OneConnectionRelay {

    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 15000;

    private ServerSocket server;
    private String upstream;
    private String userAgent;
    private Map<String, String> headers;
    private int generation = 0;
    // The player's connection and the upstream one being relayed now.
    private Socket player;
    private Socket upstreamSocket;

    /** An http(s) URL of one continuous stream; a playlist or manifest leads to more requests. */
    static boolean eligible(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return false;
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
        return !path.endsWith(".m3u8") && !path.endsWith(".mpd");
    }

    /** Makes url the one upstream and returns the loopback URL the player is given instead. */
    synchronized String wrap(String url, String userAgent, Map<String, String> headers) throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(this::accept, "relay-accept");
            t.setDaemon(true);
            t.start();
        }
        closeCurrent();
        upstream = url;
        this.userAgent = userAgent;
        this.headers = headers;
        generation++;
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream/" + generation;
    }

    /** Closes the current connections and forgets the upstream; the server stays up. */
    synchronized void release() {
        closeCurrent();
        upstream = null;
    }

    synchronized void shutdown() {
        release();
        closeQuietly(server);
        server = null;
    }

    private void closeCurrent() {
        closeQuietly(player);
        player = null;
        closeQuietly(upstreamSocket);
        upstreamSocket = null;
    }

    private void accept() {
        ServerSocket s;
        synchronized (this) { s = server; }
        while (s != null && !s.isClosed()) {
            try {
                Socket client = s.accept();
                Thread t = new Thread(() -> relay(client), "relay-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // the server was shut down
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            String range = rangeOf(c.getInputStream());
            URL target;
            String request;
            synchronized (this) {
                closeCurrent();
                if (upstream == null) {
                    answer(c.getOutputStream(), 404, "Not Found");
                    return;
                }
                player = c;
                target = new URL(upstream);
                request = requestFor(target, range);
            }
            Socket up;
            try {
                up = open(target);
            } catch (IOException e) {
                answer(c.getOutputStream(), 502, "Bad Gateway");
                return;
            }
            synchronized (this) {
                // A newer player connection came in while this one was connecting.
                if (player != c) {
                    closeQuietly(up);
                    return;
                }
                upstreamSocket = up;
            }
            up.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            up.getOutputStream().flush();
            // The upstream's answer (status, type, length and body) goes to the player as it came.
            InputStream in = up.getInputStream();
            OutputStream out = c.getOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the player went away, or the connection was closed for the next one
        } finally {
            synchronized (this) {
                if (player == client) closeCurrent();
            }
        }
    }

    /** One request for the stream, with the provider's user agent and headers and the player's Range. */
    private String requestFor(URL target, String range) {
        StringBuilder b = new StringBuilder("GET ").append(target.getFile().isEmpty() ? "/" : target.getFile())
                .append(" HTTP/1.1\r\nHost: ").append(target.getHost())
                .append(target.getPort() == -1 ? "" : ":" + target.getPort()).append("\r\n");
        if (userAgent != null && !userAgent.isEmpty()) b.append("User-Agent: ").append(userAgent).append("\r\n");
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) {
            b.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (range != null) b.append("Range: ").append(range).append("\r\n");
        return b.append("Connection: close\r\n\r\n").toString();
    }

    private static Socket open(URL target) throws IOException {
        boolean tls = "https".equalsIgnoreCase(target.getProtocol());
        int port = target.getPort() == -1 ? (tls ? 443 : 80) : target.getPort();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target.getHost(), port), CONNECT_MS);
            s.setSoTimeout(READ_MS);
            if (!tls) return s;
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, target.getHost(), port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
    }

    /** Reads the player's request head and returns its Range header, if any. */
    private static String rangeOf(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String range = null;
        String line;
        while ((line = r.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                range = line.substring(colon + 1).trim();
            }
        }
        return range;
    }

    private static void answer(OutputStream out, int code, String message) throws IOException {
        String status = "HTTP/1.1 " + code + " " + message + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(status.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Base of the stand-in servers for the ad SDKs' servers, which can't be had here: an HTTP server
 * on loopback. While it runs, the JVM's http.proxyHost and http.proxyPort point plain-http
 * requests at it, so the SDKs' own URLs reach it unchanged; it answers by the requested host and
 * path, and records every request. Given https hosts, it also takes https.proxyHost and
 * https.proxyPort: their CONNECT tunnels lead to an HTTPS server whose certificate, made for those
 * hosts by the JDK's keytool, the JVM's HttpsURLConnection is told to trust (the host's part, as a
 * device trusts its servers' certificates).
 */
public abstract class StandInServer implements AutoCloseable {

    /** A request as it arrived: the absolute URL and the body. */
    public static class Request {
        public final String method;
        public final URI uri;
        public final String body;

        Request(String method, URI uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public Map<String, String> query() {
            return decode(uri.getRawQuery());
        }
    }

    /** Thrown by answer for "no content" (204). */
    protected static class NoAd extends RuntimeException {
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private HttpsServer httpsServer;
    private ServerSocket tunnels;

    protected StandInServer(String... httpsHosts) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final HttpHandler handler = exchange -> {
            // a request through a tunnel names its path only; its host comes in the Host header
            URI uri = exchange.getRequestURI();
            if (!uri.isAbsolute()) {
                uri = URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + uri);
            }
            final Request request = new Request(exchange.getRequestMethod(), uri,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String answer;
            int status = 200;
            try {
                answer = answer(request);
            } catch (NoAd e) {
                answer = "";
                status = 204;
            } catch (RuntimeException e) {
                answer = e.toString();
                status = 500;
            }
            if (answer == null) {
                status = 404;
                answer = "";
            }
            final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        if (httpsHosts.length > 0) {
            final SSLContext tls = certifiedFor(httpsHosts);
            httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            httpsServer.createContext("/", handler);
            httpsServer.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            final Thread acceptor = new Thread(() -> {
                while (!tunnels.isClosed()) {
                    try {
                        final Socket client = tunnels.accept();
                        new Thread(() -> tunnel(client)).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        }
    }

    /** A key and certificate for the hosts, made by keytool, as both the server's and the trusted one. */
    private static SSLContext certifiedFor(String... hosts) throws IOException {
        final File store = File.createTempFile("standin", ".p12");
        store.delete();
        final char[] password = "standin".toCharArray();
        try {
            final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
                    "-keyalg", "RSA", "-dname", "CN=stand-in", "-validity", "2", "-ext", "SAN=dns:" + String.join(",dns:", hosts))
                    .redirectErrorStream(true).start();
            final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + output);
            }
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            store.delete();
        }
    }

    /** Answers a CONNECT and then passes the bytes both ways between the client and the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort())) {
            final InputStream in = client.getInputStream();
            // the CONNECT request's head ends with an empty line
            for (int matched = 0; matched < 4; ) {
                final int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            final Thread up = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException closed) {
                    // the other side ended the tunnel
                }
            });
            up.start();
            target.getInputStream().transferTo(client.getOutputStream());
            up.join();
        } catch (IOException | InterruptedException closed) {
            // the tunnel ends with either side
        }
    }

    /** The body answered to a request with status 200, or null for 404. */
    protected abstract String answer(Request request);

    /** The requests made to that path, oldest first. */
    public List<Request> requests(String path) {
        final List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.uri.getPath().equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        if (httpsServer != null) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            httpsServer.stop(0);
            try {
                tunnels.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** map("a", "1", "b", "2") gives {a=1, b=2}, in that order. */
    public static Map<String, String> map(String... keysAndValues) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /** "a=1&b=x%20y" gives {a=1, b=x y}. */
    public static Map<String, String> decode(String query) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** Percent-encodes a value as a URL's query or payload part; a space is %20. */
    public static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** {a=1, b=2} joined with "," gives "a=1,b=2". */
    public static String join(Map<String, String> values, String separator) {
        final List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            pairs.add(entry.getKey() + "=" + entry.getValue());
        }
        return String.join(separator, pairs);
    }
}

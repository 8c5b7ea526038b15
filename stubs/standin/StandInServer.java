package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stand-in servers for the ad SDKs' servers, which can't be had here: an HTTP server
 * on loopback. While it runs, the JVM's http.proxyHost and http.proxyPort point plain-http
 * requests at it, so the SDKs' own URLs reach it unchanged; it answers by the requested host and
 * path, and records every request.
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

    protected StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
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
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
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

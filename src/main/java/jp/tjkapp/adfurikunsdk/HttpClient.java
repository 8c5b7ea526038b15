/*
 * Builds and sends the SDK's HTTP calls over HttpURLConnection. Each request method ends in send:
 * request, sendGet, the beacon builders and fetch issue bodiless GETs, while post sends either a
 * JSON body or a URL-encoded form. Beacon URLs are BEACON_URL plus encoded path segments and query
 * values, and fetch builds a query against ENCRYPT_URL. send returns an HttpResponse that keeps -1
 * and an empty body unless the server answered; I/O failures are logged rather than thrown.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP for the SDK: ad network requests and bids, and the SDK's impression and click beacons.
 */
class HttpClient {

    /** The SDK's beacon server: beacons go to BEACON_URL + app key + "/" + app id. */
    static final String BEACON_URL = "http://beacon.adfurikun.example/rec/";
    private static final String ENCRYPT_URL = "http://api.adfurikun.example/v1/encrypt";
    /**
     * Used for both the connect timeout and the read timeout, so a slow call is cut off by
     * whichever of the two stages stalls.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /** An answer: its status (-1 when there was none) and body. */
    static class HttpResponse {
        /**
         * Stays -1 when an IOException happens before getResponseCode returns, which is how
         * callers can tell that no answer arrived.
         */
        int statusCode = -1;
        String body = "";
    }

    static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // below turns into false.
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static String userAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    static String encode(String value) {
        // A null value becomes an empty string. Other values are form-encoded as UTF-8, so "a b&c"
        // becomes "a+b%26c".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static HttpResponse request(String url, AdfurikunLogger logger, String userAgent, boolean useCaches) {
        // A null body keeps send from opening an output stream, and the empty ip leaves out
        // X-Forwarded-For.
        return send("GET", url, logger, userAgent, null, null, "", useCaches);
    }

    static HttpResponse sendGet(String url, AdfurikunLogger logger, String userAgent, boolean useCaches) {
        return request(url, logger, userAgent, useCaches);
    }

    /** A beacon to the SDK's server for the app key (requestUrl) and app id (requestPath). */
    static HttpResponse sendRequest(String requestUrl, String requestPath, AdfurikunLogger logger, String userId,
                                    String idfa, String param) {
        return sendRequestWithParam(requestUrl, requestPath, logger, userId, idfa, null, param);
    }

    /** sendRequest with the ad's price as well. */
    static HttpResponse sendRequestWithParam(String requestUrl, String requestPath, AdfurikunLogger logger, String userId,
                                             String idfa, String price, String param) {
        // Example: requestUrl "k1", requestPath "a", userId "u" and idfa null give BEACON_URL +
        // "k1/a?user_id=u&idfa=", because encode turns null into "".
        String url = BEACON_URL + encode(requestUrl) + "/" + encode(requestPath) + "?user_id=" + encode(userId)
                + "&idfa=" + encode(idfa);
        if (!TextUtils.isEmpty(price)) {
            url += "&price=" + encode(price);
        }
        if (!TextUtils.isEmpty(param)) {
            // param is appended without encoding, so the caller must pass an already encoded
            // "name=value" string.
            url += "&" + param;
        }
        // Caches are turned off for beacons.
        return request(url, logger, userId, false);
    }

    static HttpResponse sendPost(String url, AdfurikunLogger logger, String userAgent, String json,
                                 HashMap<String, String> params, String ip, boolean useCaches) {
        return post(url, logger, userAgent, json, params, ip, useCaches);
    }

    /** Posts the JSON (a bid request), or the form of the parameters when there is no JSON. */
    static HttpResponse post(String url, AdfurikunLogger logger, String userAgent, String json,
                             HashMap<String, String> params, String ip, boolean useCaches) {
        // A non-null json takes precedence, and params are then ignored. An empty json string is
        // still posted as JSON.
        if (json != null) {
            return send("POST", url, logger, userAgent, "application/json", json, ip, useCaches);
        }
        final StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Example: {"a b": "c&d"} gives "a+b=c%26d". Pairs follow HashMap iteration order,
                // which is unspecified.
                form.append(form.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        // With null or empty params the form is "", which is still non-null, so a POST with an
        // empty body is sent.
        return send("POST", url, logger, userAgent, "application/x-www-form-urlencoded", form.toString(), ip, useCaches);
    }

    /** Asks the SDK's server to encrypt a value (a winning price) with the key and salt. */
    static HttpResponse fetch(String key, String value, AdfurikunLogger logger, String salt) {
        return request(ENCRYPT_URL + "?key=" + encode(key) + "&value=" + encode(value) + "&salt=" + encode(salt), logger, null, false);
    }

    /** Whether the SDK runs in test mode, as its logger was told; false before it has one. */
    static boolean isTestMode() {
        return AdfurikunLogger.isTestModeOn();
    }

    private static HttpResponse send(String method, String url, AdfurikunLogger logger, String userAgent,
                                     String contentType, String body, String ip, boolean useCaches) {
        final HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(useCaches);
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(ip)) {
                connection.setRequestProperty("X-Forwarded-For", ip);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            response.statusCode = connection.getResponseCode();
            // Answers of 400 or above are read from the error stream so that the error body is
            // kept. getErrorStream can return null, hence the check below.
            try (InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    // body is set only after the whole stream has been read, so a read failure
                    // keeps the status code but leaves the body "".
                    response.body = bytes.toString(StandardCharsets.UTF_8.name());
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, which includes a malformed URL. Other exceptions
            // reach the caller.
            logger.logExceptionWithMessage(Constants.LOG_TAG, method + " " + url + ": ", e);
        } finally {
            if (connection != null) {
                // Runs after both success and failure, so the connection is released even when the
                // request fails.
                connection.disconnect();
            }
        }
        return response;
    }
}

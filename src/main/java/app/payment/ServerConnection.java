package app.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The one place that talks HTTP to the ticket server for the payment clients. The server's base
 * address is the system property "paytix.server", e.g. "http://127.0.0.1:8080/" for a local run.
 */
final class ServerConnection {

    // The host the app names for its pages; runs and tests point the setting at this machine.
    private static final String DEFAULT_SERVER = "https://workflow.example/wkflowWeb/";
    private static final int TIMEOUT_MS = 15000;

    private ServerConnection() {
    }

    /**
     * GETs base + path with the given query parameters. Returns the body, or null when the
     * server can't be reached or does not answer 2xx.
     */
    static String get(String path, Map<String, String> query) {
        String url = baseUrl() + path;
        if (query != null && !query.isEmpty()) {
            url += "?" + encode(query);
        }
        return request("GET", url, null);
    }

    /**
     * POSTs the fields as application/x-www-form-urlencoded to base + path. Returns the body, or
     * null when the server can't be reached or does not answer 2xx.
     */
    static String post(String path, Map<String, String> form) {
        return request("POST", baseUrl() + path, encode(form));
    }

    private static String baseUrl() {
        return System.getProperty("paytix.server", DEFAULT_SERVER);
    }

    // Null values are sent as empty fields rather than failing the whole request.
    private static String encode(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = field.getValue() == null ? "" : field.getValue();
                sb.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // UTF-8 is always supported
        }
        return sb.toString();
    }

    private static String request(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.lorvanex.customer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's own client of the cargo API that tracking uses. A null body is a GET, any other body
 * is POSTed as JSON. The session cookie that the server sets is sent back on every later call. A
 * reply outside 2xx throws with the reply's error text as the message.
 */
final class CustomerApi {
    private String cookie;

    JSONObject call(String action, JSONObject body) throws Exception {
        // Every action goes to the same API URL as an action query parameter, and a null body
        // keeps the default GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.API + "?action=" + action).openConnection();
        try {
            connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            String session = connection.getHeaderField("Set-Cookie");
            // Only the name=value pair before the first ';' is kept as the cookie. A reply without
            // Set-Cookie keeps the earlier cookie.
            if (session != null) cookie = session.split(";", 2)[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A non-2xx reply is read from the error stream, which can be null, so the loop checks
            // for null before reading.
            try (InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) { byte[] buffer = new byte[4096]; int n; while (in != null && (n = in.read(buffer)) != -1) out.write(buffer, 0, n); }
            // An empty body becomes {} so it parses. A body that is not JSON throws here, before
            // the status check.
            JSONObject reply = new JSONObject(out.size() == 0 ? "{}" : out.toString("UTF-8"));
            if (status / 100 != 2) throw new MainActivity.ApiFailure(status, reply.optString("error", "The server answered " + status + "."));
            return reply;
        } finally { connection.disconnect(); }
    }
}

package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import io.keen.client.java.http.HttpHandler;
import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends what the Keen client publishes to the Meridian API's analytics endpoint instead of Keen:
 * POST {API base URI}analytics/events with the analytics access token as Bearer. A queued batch
 * ({"collection":[events]}) goes as it is; a single event posted to Keen's ".../events/{collection}"
 * is sent as a batch of one. Without an access token nothing is sent and the events stay queued.
 */
public class KeenHttpHandler implements HttpHandler {

    private static final String EVENTS_PATH = "analytics/events";
    private static final Pattern SINGLE_EVENT_PATH = Pattern.compile(".*/events/([^/?]+)$");
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    @Override
    public Response execute(Request request) throws IOException {
        String accessToken = MeridianAnalytics.getAccessToken();
        if (Strings.isNullOrEmpty(accessToken)) {
            throw new IOException("No analytics access token yet");
        }
        String baseUri = Meridian.getShared().getAPIBaseUri();
        if (Strings.isNullOrEmpty(baseUri)) {
            throw new IOException("No API base URI");
        }
        URL url = new URL(baseUri.endsWith("/") ? baseUri + EVENTS_PATH : baseUri + "/" + EVENTS_PATH);

        byte[] body = null;
        if (request.body != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            request.body.writeTo(buffer);
            body = asBatch(request.url, buffer.toByteArray());
        }

        HttpURLConnection connection = (HttpURLConnection) (request.proxy != null
                ? url.openConnection(request.proxy) : url.openConnection());
        try {
            connection.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout : DEFAULT_TIMEOUT_MS);
            connection.setReadTimeout(request.readTimeout > 0 ? request.readTimeout : DEFAULT_TIMEOUT_MS);
            connection.setRequestMethod(body != null ? "POST" : request.method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, in != null ? readAll(in) : "");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A single event posted to Keen's ".../events/{collection}" becomes {"collection":[event]}.
     */
    private static byte[] asBatch(URL keenUrl, byte[] body) throws IOException {
        Matcher matcher = SINGLE_EVENT_PATH.matcher(keenUrl != null ? keenUrl.getPath() : "");
        if (!matcher.matches()) {
            return body;
        }
        try {
            JSONObject event = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject batch = new JSONObject();
            batch.put(URLDecoder.decode(matcher.group(1), "UTF-8"), new JSONArray().put(event));
            return batch.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("Keen event is not JSON", e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

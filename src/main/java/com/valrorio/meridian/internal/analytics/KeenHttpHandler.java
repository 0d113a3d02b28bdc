/*
 * Each Keen request is sent to the app's own server instead of Keen's. The token must already be
 * held by MeridianAnalytics. The body is read fully into memory, and a single-event body is
 * rewritten into the batch form. The result goes through UrlConnectionHttpHandler, keeping the
 * original request's proxy and timeouts.
 */
package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import io.keen.client.java.http.OutputSource;
import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;
import io.keen.client.java.http.UrlConnectionHttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Keen's events to POST {API base URI}analytics/events with the analytics token as Bearer, a single event
 * (".../events/{collection}") as a batch of one. Without a token it fails and the events stay queued.
 */
public class KeenHttpHandler extends UrlConnectionHttpHandler {

    /**
     * Captures the last path segment after "/events/", e.g. "maps" from ".../events/maps". A batch
     * path ending in "/events" does not match, and its body goes through unchanged.
     */
    private static final Pattern SINGLE_EVENT_PATH = Pattern.compile(".*/events/([^/?]+)$");

    @Override
    public Response execute(Request request) throws IOException {
        String accessToken = MeridianAnalytics.getAccessToken();
        if (Strings.isNullOrEmpty(accessToken)) {
            throw new IOException("No analytics access token yet");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The body can only be obtained by writing it out, so it is collected into a byte array
        // before it can be inspected or rewritten.
        request.body.writeTo(buffer);
        byte[] body = buffer.toByteArray();
        Matcher matcher = SINGLE_EVENT_PATH.matcher(request.url.getPath());
        if (matcher.matches()) {
            try {
                JSONArray events = new JSONArray().put(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                // A body {"a":1} on ".../events/maps" becomes {"maps":[{"a":1}]}. The segment is
                // URL-decoded, so an encoded collection name keys the batch in its plain form.
                body = new JSONObject().put(URLDecoder.decode(matcher.group(1), "UTF-8"), events).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Keen event is not JSON", e);
            }
        }
        // body is reassigned above, so the anonymous OutputSource needs this final copy.
        final byte[] batch = body;
        // The base URI is joined to "analytics/events" with no separator, so it must end in a
        // slash. Only the body of the original request is kept, not its URL.
        return super.execute(new Request(new URL(Meridian.getShared().getAPIBaseUri() + "analytics/events"), "POST",
                "Bearer " + accessToken, new OutputSource() {
                    @Override
                    public void writeTo(OutputStream out) throws IOException {
                        out.write(batch);
                    }
                }, request.proxy, request.connectTimeout, request.readTimeout));
    }
}

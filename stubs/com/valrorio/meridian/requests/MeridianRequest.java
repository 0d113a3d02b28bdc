// Stand-in for the maker's SDK class com.valrorio.meridian.requests.MeridianRequest: the SDK's base
// for requests to the Meridian API (and other JSON endpoints), sent through Volley.
package com.valrorio.meridian.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request whose answer is a JSON object. The URL is absolute or relative to
 * Meridian.getShared().getAPIBaseUri(); requests to the API carry the editor token. Answers and
 * errors reach the listeners on the main thread.
 */
public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable throwable);
    }

    /** For paged requests: onResponse once per page, then onComplete after the last page. */
    public interface PageListener<T> extends Listener<T> {
        void onComplete();
    }

    /** Sees (and may change) the headers of every request before it is sent. */
    public interface RequestInterceptor {
        void onRequest(String url, Map<String, String> headers);
    }

    /**
     * Sees the HTTP status of every answer (success or error) before the listeners do; 0 when no
     * answer came (connection failure, timeout).
     */
    public interface ResponseInterceptor {
        void onResponse(String url, int statusCode);
    }

    private static final MeridianLogger LOG = MeridianLogger.forTag("MeridianRequest");
    private static final int TIMEOUT_MS = 15000;
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    private static final List<RequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<>();
    private static final List<ResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();

    private static RequestQueue queue;
    private static Context queueContext;

    private final int method;
    private final String url;
    private Listener<T> listener;
    private ErrorListener errorListener;
    // The URL being sent (a later page's URL for paged requests), for getHeaders().
    private volatile String sendingUrl;

    /**
     * @param method a com.android.volley.Request.Method constant
     * @param url    "http(s)://..." or a path relative to the API base URI
     */
    protected MeridianRequest(int method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Installs a hook run on every request. An interceptor of the same class as one already
     * installed replaces it (set-up code that runs again installs no duplicate).
     */
    public static void addRequestInterceptor(RequestInterceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        synchronized (requestInterceptors) {
            for (RequestInterceptor existing : requestInterceptors) {
                if (existing.getClass() == interceptor.getClass()) {
                    requestInterceptors.remove(existing);
                }
            }
            requestInterceptors.add(interceptor);
        }
    }

    /** Same rule as addRequestInterceptor. */
    public static void addResponseInterceptor(ResponseInterceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        synchronized (responseInterceptors) {
            for (ResponseInterceptor existing : responseInterceptors) {
                if (existing.getClass() == interceptor.getClass()) {
                    responseInterceptors.remove(existing);
                }
            }
            responseInterceptors.add(interceptor);
        }
    }

    /** The absolute URL this request goes to. */
    protected String getUrl() {
        return resolve(url);
    }

    /** JSON body for POST/PUT; null = no body. */
    protected JSONObject getBody() {
        return null;
    }

    /** The bytes sent as the body; by default getBody() as UTF-8 JSON (null = no body). */
    protected byte[] getBodyBytes() {
        JSONObject body = getBody();
        return body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    /** Content type of getBodyBytes(). */
    protected String getBodyContentType() {
        return JSON_CONTENT_TYPE;
    }

    /**
     * "Authorization: Token <editor token>" for URLs under the API base URI; nothing for other URLs.
     * Subclasses add to or override these; the request interceptors then see (and may change) them.
     */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        Meridian meridian = Meridian.getShared();
        String target = sendingUrl != null ? sendingUrl : getUrl();
        if (meridian != null && isApiUrl(target) && !Strings.isNullOrEmpty(meridian.getEditorToken())) {
            headers.put("Authorization", "Token " + meridian.getEditorToken());
        }
        return headers;
    }

    /** Turns a 2xx answer (an empty body is an empty object) into the result. */
    protected abstract T parse(JSONObject json) throws JSONException;

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected Listener<T> getListener() {
        return listener;
    }

    protected ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * Sends the request. On the main thread later: listener.onResponse(parse(json)), or
     * errorListener.onError with the VolleyError (its networkResponse kept) or the JSONException
     * parse threw.
     */
    public void sendRequest() {
        send(getUrl());
    }

    /**
     * Sends to this absolute URL with this request's method, headers and body; the JSON answer goes
     * to deliver().
     */
    void send(final String absoluteUrl) {
        Meridian meridian = Meridian.getShared();
        if (meridian == null || meridian.getContext() == null) {
            throw new IllegalStateException("Meridian.configure(context) must run before sending requests");
        }
        sendingUrl = absoluteUrl;
        Map<String, String> headers = getHeaders();
        if (headers == null) {
            headers = new HashMap<>();
        }
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.onRequest(absoluteUrl, headers);
        }
        byte[] body = getBodyBytes();
        String contentType = getBodyContentType();
        LOG.d("%s %s", methodName(method), absoluteUrl);

        JsonResultRequest request = new JsonResultRequest(method, absoluteUrl, headers, body, contentType,
                new Response.Listener<JsonResult>() {
                    @Override
                    public void onResponse(JsonResult result) {
                        notifyResponseInterceptors(absoluteUrl, result.statusCode);
                        deliver(result.json);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyResponseInterceptors(absoluteUrl,
                                error.networkResponse != null ? error.networkResponse.statusCode : 0);
                        LOG.w("%s %s failed: %s", methodName(method), absoluteUrl, describe(error));
                        deliverError(error);
                    }
                });
        getQueue(meridian.getContext()).add(request);
    }

    /** Hands a 2xx answer to the listener (main thread). */
    void deliver(JSONObject json) {
        T result;
        try {
            result = parse(json);
        } catch (JSONException e) {
            LOG.w("Could not parse the answer of %s", getUrl(), e);
            deliverError(e);
            return;
        }
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    /** Hands a failure to the error listener (main thread). */
    void deliverError(Throwable throwable) {
        if (errorListener != null) {
            errorListener.onError(throwable);
        }
    }

    /** An absolute http(s) URL as is; anything else is a path under the API base URI. */
    static String resolve(String url) {
        if (url == null) {
            url = "";
        }
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }
        Meridian meridian = Meridian.getShared();
        String base = meridian != null ? meridian.getAPIBaseUri() : Meridian.DEFAULT_API_BASE_URI;
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return base + url;
    }

    static boolean isApiUrl(String absoluteUrl) {
        Meridian meridian = Meridian.getShared();
        return meridian != null && absoluteUrl != null && absoluteUrl.startsWith(meridian.getAPIBaseUri());
    }

    private static void notifyResponseInterceptors(String url, int statusCode) {
        for (ResponseInterceptor interceptor : responseInterceptors) {
            interceptor.onResponse(url, statusCode);
        }
    }

    /** One queue per app context; a new context (a new app instance) gets a new queue. */
    private static synchronized RequestQueue getQueue(Context context) {
        if (queue == null || queueContext != context) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(context);
            queueContext = context;
        }
        return queue;
    }

    private static String methodName(int method) {
        switch (method) {
            case Request.Method.GET: return "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.PATCH: return "PATCH";
            case Request.Method.HEAD: return "HEAD";
            default: return "METHOD(" + method + ")";
        }
    }

    private static String describe(VolleyError error) {
        if (error.networkResponse != null) {
            return "HTTP " + error.networkResponse.statusCode;
        }
        return error.getCause() != null ? error.getCause().toString() : error.toString();
    }

    /** A 2xx answer: its status and its body as a JSON object. */
    static final class JsonResult {
        final int statusCode;
        final JSONObject json;

        JsonResult(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }
    }

    /** The Volley request: fixed headers and body, never cached, never retried. */
    private static final class JsonResultRequest extends Request<JsonResult> {

        private final Map<String, String> headers;
        private final byte[] body;
        private final String contentType;
        private final Response.Listener<JsonResult> listener;

        JsonResultRequest(int method, String url, Map<String, String> headers, byte[] body, String contentType,
                          Response.Listener<JsonResult> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.headers = headers;
            this.body = body;
            this.contentType = contentType;
            this.listener = listener;
            setShouldCache(false);
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        public String getBodyContentType() {
            return contentType;
        }

        @Override
        protected Response<JsonResult> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = "";
                if (response.data != null && response.data.length > 0) {
                    text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }
                JSONObject json;
                if (text.trim().length() == 0) {
                    json = new JSONObject();
                } else {
                    Object value = new JSONTokener(text).nextValue();
                    if (!(value instanceof JSONObject)) {
                        throw new JSONException("Not a JSON object: " + text);
                    }
                    json = (JSONObject) value;
                }
                return Response.success(new JsonResult(response.statusCode, json), null);
            } catch (UnsupportedEncodingException | JSONException e) {
                ParseError error = new ParseError(response);
                error.initCause(e);
                return Response.error(error);
            }
        }

        @Override
        protected void deliverResponse(JsonResult result) {
            listener.onResponse(result);
        }
    }
}

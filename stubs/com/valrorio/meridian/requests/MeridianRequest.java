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

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request answered with a JSON object, to an absolute URL or a path under the API base URI (those
 * carry the editor token). Answers and errors reach the listeners on the main thread.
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

    /** Sees the HTTP status of every answer before the listeners do; 0 when no answer came. */
    public interface ResponseInterceptor {
        void onResponse(String url, int statusCode);
    }

    private static final List<RequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<>();
    private static final List<ResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();

    private static RequestQueue queue;
    private static Context queueContext;

    private final int method;
    private final String url;
    Listener<T> listener;
    private ErrorListener errorListener;
    // The URL being sent (a later page's for paged requests), for getHeaders().
    private String sendingUrl;

    /** method: a Request.Method constant; url: "http(s)://..." or a path under the API base URI. */
    protected MeridianRequest(int method, String url) {
        this.method = method;
        this.url = url;
    }

    public static void addRequestInterceptor(RequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
    }

    public static void addResponseInterceptor(ResponseInterceptor interceptor) {
        responseInterceptors.add(interceptor);
    }

    /** JSON body for POST/PUT; null = no body. */
    protected JSONObject getBody() {
        return null;
    }

    protected byte[] getBodyBytes() {
        JSONObject body = getBody();
        return body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /** "Authorization: Token <editor token>" for API URLs; the request interceptors see them next. */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        Meridian meridian = Meridian.getShared();
        if (sendingUrl.startsWith(meridian.getAPIBaseUri()) && meridian.getEditorToken().length() > 0) {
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

    /** Later, on the main thread: listener.onResponse(parse(json)), or errorListener.onError(failure). */
    public void sendRequest() {
        send(resolve(url));
    }

    /** Sends to this absolute URL, never cached nor retried; a 2xx JSON answer goes to deliver(). */
    void send(final String absoluteUrl) {
        sendingUrl = absoluteUrl;
        final Map<String, String> headers = getHeaders();
        for (RequestInterceptor interceptor : requestInterceptors) {
            interceptor.onRequest(absoluteUrl, headers);
        }
        final byte[] body = getBodyBytes();
        final String contentType = getBodyContentType();
        Request<JSONObject> request = new Request<JSONObject>(method, absoluteUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                intercept(absoluteUrl, error.networkResponse != null ? error.networkResponse.statusCode : 0);
                deliverError(error);
            }
        }) {
            private int statusCode;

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
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                statusCode = response.statusCode;
                try {
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(text.trim().isEmpty() ? new JSONObject() : new JSONObject(text), null);
                } catch (UnsupportedEncodingException | JSONException e) {
                    ParseError error = new ParseError(response);
                    error.initCause(e);
                    return Response.error(error);
                }
            }

            @Override
            protected void deliverResponse(JSONObject json) {
                intercept(absoluteUrl, statusCode);
                MeridianRequest.this.deliver(json);
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        getQueue(Meridian.getShared().getContext()).add(request);
    }

    /** Hands a 2xx answer to the listener; false when parse failed (the error listener heard of it). */
    boolean deliver(JSONObject json) {
        T result;
        try {
            result = parse(json);
        } catch (JSONException e) {
            deliverError(e);
            return false;
        }
        if (listener != null) {
            listener.onResponse(result);
        }
        return true;
    }

    private void deliverError(Throwable throwable) {
        if (errorListener != null) {
            errorListener.onError(throwable);
        }
    }

    /** An absolute http(s) URL as is; anything else is a path under the API base URI. */
    static String resolve(String url) {
        if (url.matches("(?i)https?://.*")) {
            return url;
        }
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return Meridian.getShared().getAPIBaseUri() + url;
    }

    private static void intercept(String url, int statusCode) {
        for (ResponseInterceptor interceptor : responseInterceptors) {
            interceptor.onResponse(url, statusCode);
        }
    }

    /** One queue per app context; a new context (a new app instance) gets a new queue. */
    private static synchronized RequestQueue getQueue(Context context) {
        if (queueContext != context) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(context);
            queueContext = context;
        }
        return queue;
    }
}

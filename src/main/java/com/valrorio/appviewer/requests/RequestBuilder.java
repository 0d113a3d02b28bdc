/*
 * RequestBuilder holds the success and error listeners for a request. Subclasses pass each request
 * they create through withListeners, which attaches both.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.meridian.requests.MeridianRequest;

/** Base of the request builders: keeps the listeners the built request gets. */
public abstract class RequestBuilder<T> {

    private MeridianRequest.Listener<T> listener;
    private MeridianRequest.ErrorListener errorListener;

    public void setContext(Context context) {
    }

    public void setListener(MeridianRequest.Listener<T> listener) {
        this.listener = listener;
    }

    public void setErrorListener(MeridianRequest.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Copies the listeners held now, null included; setting a listener after build does not change
     * requests already built.
     */
    protected <R extends MeridianRequest<T>> R withListeners(R request) {
        request.setListener(listener);
        request.setErrorListener(errorListener);
        return request;
    }
}

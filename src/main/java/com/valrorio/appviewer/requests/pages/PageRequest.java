package com.valrorio.appviewer.requests.pages;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request for one page of a location: GET locations/{locationId}/pages/{pageId}.
 */
public class PageRequest {

    private Context context;
    private EditorKey appKey;
    private String pageId;
    private MeridianRequest.Listener<Page> listener;
    private MeridianRequest.ErrorListener errorListener;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The location's key; its id names the location the page belongs to.
     */
    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setListener(MeridianRequest.Listener<Page> listener) {
        this.listener = listener;
    }

    public void setErrorListener(MeridianRequest.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public MeridianRequest<Page> build() {
        if (context == null) {
            throw new IllegalStateException("PageRequest needs a context");
        }
        if (appKey == null || Strings.isNullOrEmpty(appKey.getId()) || Strings.isNullOrEmpty(pageId)) {
            throw new IllegalStateException("PageRequest needs the location's key and the page id");
        }
        Get request = new Get("locations/" + Uri.encode(appKey.getId()) + "/pages/" + Uri.encode(pageId));
        request.setListener(listener);
        request.setErrorListener(errorListener);
        return request;
    }

    /**
     * The request itself.
     */
    static class Get extends MeridianRequest<Page> {

        Get(String url) {
            super(Request.Method.GET, url);
        }

        @Override
        protected Page parse(JSONObject json) throws JSONException {
            return Page.fromJson(json);
        }
    }
}

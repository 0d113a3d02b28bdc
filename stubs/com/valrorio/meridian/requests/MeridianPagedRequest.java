// Stand-in for the maker's SDK class com.valrorio.meridian.requests.MeridianPagedRequest: a GET of a
// paged list ({"results":[...], "next": url or null}) that follows the pages to the end.
package com.valrorio.meridian.requests;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener gets onResponse once per page (that page's items); a PageListener then gets
 * onComplete after the last page. A failure on any page goes to the error listener and ends the
 * walk without onComplete.
 */
public abstract class MeridianPagedRequest<E> extends MeridianRequest<List<E>> {

    protected MeridianPagedRequest(String url) {
        super(Request.Method.GET, url);
    }

    /** Turns one entry of "results" into an item. */
    protected abstract E parseItem(JSONObject item) throws JSONException;

    /** The items of one page, in order; a page without "results" has none. */
    @Override
    protected List<E> parse(JSONObject json) throws JSONException {
        List<E> items = new ArrayList<>();
        JSONArray results = json.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                items.add(parseItem(results.getJSONObject(i)));
            }
        }
        return items;
    }

    @Override
    void deliver(JSONObject json) {
        List<E> page;
        try {
            page = parse(json);
        } catch (JSONException e) {
            deliverError(e);
            return;
        }
        Listener<List<E>> listener = getListener();
        if (listener != null) {
            listener.onResponse(page);
        }
        String next = json.isNull("next") ? null : json.optString("next", null);
        if (next != null && next.length() > 0) {
            send(resolve(next));
        } else if (listener instanceof PageListener) {
            ((PageListener<List<E>>) listener).onComplete();
        }
    }
}

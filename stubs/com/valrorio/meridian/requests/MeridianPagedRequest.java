// Stand-in for the maker's SDK class com.valrorio.meridian.requests.MeridianPagedRequest: a GET of a
// paged list ({"results":[...], "next": url or null}) that follows the pages to the end.
package com.valrorio.meridian.requests;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** onResponse per page, then PageListener.onComplete; a failed page ends the walk without onComplete. */
public abstract class MeridianPagedRequest<E> extends MeridianRequest<List<E>> {

    protected MeridianPagedRequest(String url) {
        super(Request.Method.GET, url);
    }

    /** Turns one entry of "results" into an item. */
    protected abstract E parseItem(JSONObject item) throws JSONException;

    @Override
    protected List<E> parse(JSONObject json) throws JSONException {
        List<E> items = new ArrayList<>();
        JSONArray results = json.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            items.add(parseItem(results.getJSONObject(i)));
        }
        return items;
    }

    @Override
    boolean deliver(JSONObject json) {
        if (!super.deliver(json)) {
            return false;
        }
        String next = json.isNull("next") ? "" : json.optString("next");
        if (!next.isEmpty()) {
            send(resolve(next));
        } else if (listener instanceof PageListener) {
            ((PageListener<List<E>>) listener).onComplete();
        }
        return true;
    }
}

/*
 * PageRequest builds the GET request for one page of a location. Both ids are encoded into the
 * path. The anonymous request parses the answer with Page.fromJson, which fails when the id is
 * missing.
 */
package com.valrorio.appviewer.requests.pages;

import android.net.Uri;

import com.android.volley.Request;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.RequestBuilder;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the request for one page of a location: GET locations/{locationId}/pages/{pageId}. */
public class PageRequest extends RequestBuilder<Page> {

    private EditorKey appKey;
    private String pageId;

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MeridianRequest<Page> build() {
        // Both appKey and pageId must be set before build; appKey null makes getId throw.
        String url = "locations/" + Uri.encode(appKey.getId()) + "/pages/" + Uri.encode(pageId);
        return withListeners(new MeridianRequest<Page>(Request.Method.GET, url) {
            @Override
            protected Page parse(JSONObject json) throws JSONException {
                // A missing or unknown type in the answer leaves the page as DEFAULT.
                return Page.fromJson(json);
            }
        });
    }
}

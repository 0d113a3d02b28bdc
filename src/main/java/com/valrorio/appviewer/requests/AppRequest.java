/*
 * AppRequest fetches one location as an AppEntry. Its builder fills the location id and app id
 * into the URL, encoding both, and attaches the listeners set on it. parse turns the answer into
 * an entry.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches one location of the app: GET locations/{locationId}?app_id={appId}. */
public class AppRequest extends MeridianRequest<AppEntry> {

    private AppRequest(String url) {
        super(Request.Method.GET, url);
    }

    @Override
    protected AppEntry parse(JSONObject json) throws JSONException {
        // AppEntry.fromJson takes text, so the parsed object is turned back into a JSON string
        // first.
        return AppEntry.fromJson(json.toString());
    }

    public static class Builder extends RequestBuilder<AppEntry> {
        private String appId;
        private EditorKey appKey;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAppKey(EditorKey appKey) {
            this.appKey = appKey;
        }

        public AppRequest build() {
            // appKey must be set before build, or getId throws; both ids are URI-encoded so
            // reserved characters cannot split the path or query.
            return withListeners(new AppRequest("locations/" + Uri.encode(appKey.getId()) + "?app_id=" + Uri.encode(appId)));
        }
    }
}

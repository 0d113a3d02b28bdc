package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one app (a location of the Meridian app) from the API:
 * GET locations/{locationId}?app_id={appId}.
 */
public class AppRequest extends MeridianRequest<AppEntry> {

    private AppRequest(String url) {
        super(Request.Method.GET, url);
    }

    @Override
    protected AppEntry parse(JSONObject json) throws JSONException {
        return AppEntry.fromJson(json.toString());
    }

    public static class Builder {
        private Context context;
        private String appId;
        private EditorKey appKey;
        private MeridianRequest.Listener<AppEntry> listener;
        private MeridianRequest.ErrorListener errorListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * The location's key; its id names the location to fetch.
         */
        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<AppEntry> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AppRequest build() {
            if (context == null) {
                throw new IllegalStateException("AppRequest needs a context");
            }
            if (appKey == null || Strings.isNullOrEmpty(appKey.getId())) {
                throw new IllegalStateException("AppRequest needs the location's key");
            }
            String url = "locations/" + Uri.encode(appKey.getId());
            if (!Strings.isNullOrEmpty(appId)) {
                url += "?app_id=" + Uri.encode(appId);
            }
            AppRequest request = new AppRequest(url);
            request.setListener(listener);
            request.setErrorListener(errorListener);
            return request;
        }
    }
}

package com.valrorio.appviewer.requests;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianPagedRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations of an app nearest to a position, nearest first, page by page:
 * GET apps/{appId}/nearby?lat={lat}&lng={lng}.
 */
public class NearbyAppsQuery extends MeridianPagedRequest<AppEntry> {

    private NearbyAppsQuery(String url) {
        super(url);
    }

    @Override
    protected AppEntry parseItem(JSONObject item) throws JSONException {
        return AppEntry.fromJson(item.toString());
    }

    public static class NearbyAppsRequest {
        private Context context;
        private String appId;
        private Location location;
        private MeridianRequest.Listener<List<AppEntry>> listener;
        private MeridianRequest.ErrorListener errorListener;

        public NearbyAppsRequest setContext(Context context) {
            this.context = context;
            return this;
        }

        public NearbyAppsRequest setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public NearbyAppsRequest setLocation(Location location) {
            this.location = location;
            return this;
        }

        /**
         * Hears each page; a PageListener also hears when the last page has arrived.
         */
        public NearbyAppsRequest setListener(MeridianRequest.Listener<List<AppEntry>> listener) {
            this.listener = listener;
            return this;
        }

        public NearbyAppsRequest setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public NearbyAppsQuery build() {
            if (context == null) {
                throw new IllegalStateException("NearbyAppsRequest needs a context");
            }
            if (Strings.isNullOrEmpty(appId)) {
                throw new IllegalStateException("NearbyAppsRequest needs the app id");
            }
            if (location == null) {
                throw new IllegalStateException("NearbyAppsRequest needs a location");
            }
            String url = "apps/" + Uri.encode(appId) + "/nearby?lat=" + BigDecimal.valueOf(location.getLatitude()).toPlainString()
                    + "&lng=" + BigDecimal.valueOf(location.getLongitude()).toPlainString();
            NearbyAppsQuery query = new NearbyAppsQuery(url);
            query.setListener(listener);
            query.setErrorListener(errorListener);
            return query;
        }
    }
}

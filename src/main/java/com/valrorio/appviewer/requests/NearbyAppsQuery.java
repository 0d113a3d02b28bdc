/*
 * NearbyAppsQuery asks for the locations of one app nearest a position, as a paged request. Its
 * builder places the app id in the path and the latitude and longitude in the query. Each item of
 * each page is parsed into an AppEntry.
 */
package com.valrorio.appviewer.requests;

import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.requests.MeridianPagedRequest;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's locations nearest to a position, page by page: GET apps/{appId}/nearby?lat={lat}&lng={lng}. */
public class NearbyAppsQuery extends MeridianPagedRequest<AppEntry> {

    private NearbyAppsQuery(String url) {
        super(url);
    }

    @Override
    protected AppEntry parseItem(JSONObject item) throws JSONException {
        // AppEntry.fromJson takes text, so each item is turned back into a JSON string.
        return AppEntry.fromJson(item.toString());
    }

    /**
     * Typed on List<AppEntry> because the paged request hands its listener a list of entries.
     */
    public static class NearbyAppsRequest extends RequestBuilder<List<AppEntry>> {
        private String appId;
        private Location location;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public NearbyAppsQuery build() {
            // Both appId and location must be set. toPlainString avoids exponent form: latitude
            // 0.0000123 would print as "1.23E-5" from a double but gives "0.0000123" here.
            return withListeners(new NearbyAppsQuery("apps/" + Uri.encode(appId) + "/nearby?lat="
                    + BigDecimal.valueOf(location.getLatitude()).toPlainString()
                    + "&lng=" + BigDecimal.valueOf(location.getLongitude()).toPlainString()));
        }
    }
}

// Stand-in for the maker's SDK class com.valrorio.meridian.requests.AnalyticsAccessTokenRequest: asks
// the Meridian API for an analytics access token for a location and/or organization.
package com.valrorio.meridian.requests;

import com.android.volley.Request;
import com.valrorio.meridian.internal.analytics.AnalyticsAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** POST analytics/token {"location_id","org_id"} (unknown ids as null) -> {"access_token","expires_in"}. */
public class AnalyticsAccessTokenRequest extends MeridianRequest<AnalyticsAccessToken> {

    private final Map<String, Object> body = new HashMap<>();

    private AnalyticsAccessTokenRequest() {
        super(Request.Method.POST, "analytics/token");
    }

    @Override
    protected JSONObject getBody() {
        return new JSONObject(body);
    }

    @Override
    protected AnalyticsAccessToken parse(JSONObject json) throws JSONException {
        return AnalyticsAccessToken.fromJson(json);
    }

    public static class Builder {
        private final AnalyticsAccessTokenRequest request = new AnalyticsAccessTokenRequest();

        public Builder setLocationId(String locationId) {
            request.body.put("location_id", locationId);
            return this;
        }

        public Builder setOrgId(String orgId) {
            request.body.put("org_id", orgId);
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<AnalyticsAccessToken> listener) {
            request.setListener(listener);
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            request.setErrorListener(errorListener);
            return this;
        }

        public AnalyticsAccessTokenRequest build() {
            return request;
        }
    }
}

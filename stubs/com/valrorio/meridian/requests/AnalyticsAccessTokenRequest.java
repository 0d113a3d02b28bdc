// Stand-in for the maker's SDK class com.valrorio.meridian.requests.AnalyticsAccessTokenRequest: asks
// the Meridian API for an analytics access token for a location and/or organization.
package com.valrorio.meridian.requests;

import com.android.volley.Request;
import com.valrorio.meridian.internal.analytics.AnalyticsAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/** POST analytics/token {"location_id","org_id"} -> {"access_token","expires_in"}. */
public class AnalyticsAccessTokenRequest extends MeridianRequest<AnalyticsAccessToken> {

    static final String PATH = "analytics/token";

    private final String locationId;
    private final String orgId;

    private AnalyticsAccessTokenRequest(String locationId, String orgId) {
        super(Request.Method.POST, PATH);
        this.locationId = locationId;
        this.orgId = orgId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getOrgId() {
        return orgId;
    }

    /** Both keys are always sent; an unknown id is sent as null. */
    @Override
    protected JSONObject getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("location_id", locationId != null ? locationId : JSONObject.NULL);
            body.put("org_id", orgId != null ? orgId : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    @Override
    protected AnalyticsAccessToken parse(JSONObject json) throws JSONException {
        return AnalyticsAccessToken.fromJson(json);
    }

    public static class Builder {
        private String locationId;
        private String orgId;
        private MeridianRequest.Listener<AnalyticsAccessToken> listener;
        private MeridianRequest.ErrorListener errorListener;

        public Builder setLocationId(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<AnalyticsAccessToken> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AnalyticsAccessTokenRequest build() {
            AnalyticsAccessTokenRequest request = new AnalyticsAccessTokenRequest(locationId, orgId);
            request.setListener(listener);
            request.setErrorListener(errorListener);
            return request;
        }
    }
}

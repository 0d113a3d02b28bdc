package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.meridian.requests.MeridianPagedRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The SSO configurations of an app, page by page: GET sso?app_id={id}&multi_location={true|false}. */
public class SsoInfoRequest extends MeridianPagedRequest<SsoInfo> {

    private SsoInfoRequest(String url) {
        super(url);
    }

    @Override
    protected SsoInfo parseItem(JSONObject item) throws JSONException {
        return SsoInfo.fromJson(item);
    }

    public static class SsoRequest extends RequestBuilder<List<SsoInfo>> {
        private String appId;
        private boolean multiLocation;

        /** appId is the Meridian app id for a multi-location build, else the location's id. */
        public void configure(String appId, boolean multiLocation) {
            this.appId = appId;
            this.multiLocation = multiLocation;
        }

        public SsoInfoRequest build() {
            return withListeners(new SsoInfoRequest("sso?app_id=" + Uri.encode(appId) + "&multi_location=" + multiLocation));
        }
    }
}

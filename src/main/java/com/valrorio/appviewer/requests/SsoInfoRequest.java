package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianPagedRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SSO configurations of an app, page by page:
 * GET sso?app_id={id}&multi_location={true|false}.
 */
public class SsoInfoRequest extends MeridianPagedRequest<SsoInfo> {

    private SsoInfoRequest(String url) {
        super(url);
    }

    @Override
    protected SsoInfo parseItem(JSONObject item) throws JSONException {
        return SsoInfo.fromJson(item);
    }

    public static class SsoRequest {
        private String appId;
        private boolean multiLocation;
        private MeridianRequest.Listener<List<SsoInfo>> listener;
        private MeridianRequest.ErrorListener errorListener;

        /**
         * appId is the Meridian app id for a multi-location build, else the location's id.
         */
        public SsoRequest configure(String appId, boolean multiLocation) {
            this.appId = appId;
            this.multiLocation = multiLocation;
            return this;
        }

        /**
         * Hears each page; a PageListener also hears when the last page has arrived.
         */
        public SsoRequest setListener(MeridianRequest.Listener<List<SsoInfo>> listener) {
            this.listener = listener;
            return this;
        }

        public SsoRequest setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public SsoInfoRequest build() {
            if (Strings.isNullOrEmpty(appId)) {
                throw new IllegalStateException("SsoRequest needs an app id");
            }
            SsoInfoRequest request = new SsoInfoRequest("sso?app_id=" + Uri.encode(appId)
                    + "&multi_location=" + multiLocation);
            request.setListener(listener);
            request.setErrorListener(errorListener);
            return request;
        }
    }
}

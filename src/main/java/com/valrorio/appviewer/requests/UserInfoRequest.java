package com.valrorio.appviewer.requests;

import android.content.Context;

import com.android.volley.Request;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's profile from the organization's user-info URL, authenticated with
 * the stored auth info's access token as Bearer.
 */
public class UserInfoRequest extends MeridianRequest<UserInfo> {

    private UserInfoRequest(String url) {
        super(Request.Method.GET, url);
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> defaults = super.getHeaders();
        if (defaults != null) {
            headers.putAll(defaults);
        }
        UserSession authInfo = MeridianApplication.getAuthInfo();
        if (authInfo != null && !Strings.isNullOrEmpty(authInfo.getAccessToken())) {
            headers.put("Authorization", "Bearer " + authInfo.getAccessToken());
        }
        return headers;
    }

    @Override
    protected UserInfo parse(JSONObject json) throws JSONException {
        return UserInfo.parse(json);
    }

    public static class Builder {
        private Context context;
        private String userInfoUrl;
        private MeridianRequest.Listener<UserInfo> listener;
        private MeridianRequest.ErrorListener errorListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUserInfoUrl(String userInfoUrl) {
            this.userInfoUrl = userInfoUrl;
            return this;
        }

        public Builder setListener(MeridianRequest.Listener<UserInfo> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public UserInfoRequest build() {
            if (context == null) {
                throw new IllegalStateException("UserInfoRequest needs a context");
            }
            if (Strings.isNullOrEmpty(userInfoUrl)) {
                throw new IllegalStateException("UserInfoRequest needs the user-info URL");
            }
            UserInfoRequest request = new UserInfoRequest(userInfoUrl);
            request.setListener(listener);
            request.setErrorListener(errorListener);
            return request;
        }
    }
}

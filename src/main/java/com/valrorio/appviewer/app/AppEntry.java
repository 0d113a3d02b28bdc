package com.valrorio.appviewer.app;

import android.graphics.Color;
import android.net.Uri;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** An app as the API returns it; toJson gives back the JSON it was read from. */
public class AppEntry {

    /** The app's colours ("#RRGGBB" or "#AARRGGBB") and whether the bottom navigation uses white text. */
    public static class Branding {

        private int primaryColor;
        private int accentColor;
        private boolean whiteNavText;

        public int getPrimaryColor() {
            return primaryColor;
        }

        public int getAccentColor() {
            return accentColor;
        }

        public boolean usesWhiteNavText() {
            return whiteNavText;
        }
    }

    private JSONObject json = new JSONObject();
    private AppLocation location;
    private AppOrganization organization;
    private AppFeatured featured;
    private Branding branding;
    private boolean accountFeature;
    private boolean locationFeature;
    private JSONObject sku;

    /** Null for a null or empty string. A missing primary colour is black, a missing accent colour the primary one. */
    public static AppEntry fromJson(String jsonString) throws JSONException {
        if (Strings.isNullOrEmpty(jsonString)) {
            return null;
        }
        AppEntry app = new AppEntry();
        JSONObject json = app.json = new JSONObject(jsonString);
        JSONObject o = json.optJSONObject("location");
        if (o != null) {
            app.location = AppLocation.fromJson(o);
        }
        o = json.optJSONObject("organization");
        if (o != null) {
            app.organization = AppOrganization.fromJson(o);
        }
        o = json.optJSONObject("branding");
        if (o != null) {
            Branding branding = app.branding = new Branding();
            branding.primaryColor = parseColor(optString(o, "primary_color"), Color.BLACK);
            branding.accentColor = parseColor(optString(o, "accent_color"), branding.primaryColor);
            branding.whiteNavText = o.optBoolean("white_nav_text");
        }
        o = json.optJSONObject("features");
        if (o != null) {
            app.accountFeature = o.optBoolean("account");
            app.locationFeature = o.optBoolean("location");
        }
        app.sku = json.optJSONObject("sku");
        return app;
    }

    private static int parseColor(String color, int fallback) throws JSONException {
        try {
            return Strings.isNullOrEmpty(color) ? fallback : Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid color: " + color);
        }
    }

    public String toJson() {
        return json.toString();
    }

    /** Null for a missing key or a JSON null. */
    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public AppLocation getLocation() {
        return location;
    }

    public void setLocation(AppLocation location) {
        this.location = location;
    }

    /** The location, which carries the app's key and its login URL. */
    public AppLocation getAppEditorKey() {
        return location;
    }

    public AppOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(AppOrganization organization) {
        this.organization = organization;
    }

    public void setFeatured(AppFeatured featured) {
        this.featured = featured;
    }

    /** Null when the app has no branding. */
    public Branding getBranding() {
        return branding;
    }

    public JSONObject getSku() {
        return sku;
    }

    public boolean hasAccountFeature() {
        return accountFeature;
    }

    public boolean hasLocationFeature() {
        return locationFeature;
    }

    public boolean isLocationSharingEnabled() {
        return location != null && location.locationSharing;
    }

    public boolean canReuseUserInfo() {
        return organization != null && organization.reuseUserInfo;
    }

    /** Uri.EMPTY when the location has no website. */
    public Uri getWebsite() {
        return location == null || Strings.isNullOrEmpty(location.website) ? Uri.EMPTY : Uri.parse(location.website);
    }

    /** Never null. */
    public List<MapInfo> getMaps() {
        return location == null ? Collections.<MapInfo>emptyList() : Collections.unmodifiableList(location.maps);
    }

    /** The map flagged default, else the first; null without maps. */
    public MapInfo getDefaultMap() {
        if (location == null) {
            return null;
        }
        for (MapInfo map : location.maps) {
            if (map.getKey().getId().equals(location.defaultMapId)) {
                return map;
            }
        }
        return location.maps.isEmpty() ? null : location.maps.get(0);
    }
}

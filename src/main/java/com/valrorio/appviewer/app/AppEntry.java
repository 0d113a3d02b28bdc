package com.valrorio.appviewer.app;

import android.graphics.Color;
import android.net.Uri;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * An app as the Meridian API returns it: {"id","name","location":{..},"organization":{..},
 * "featured":{..},"branding":{"primary_color","accent_color","white_nav_text"},
 * "features":{"account","location"},"sku":{..}}. toJson writes the same shape, so fromJson reads
 * back what toJson wrote.
 */
public class AppEntry {

    /**
     * The app's colours (parsed from "#RRGGBB" or "#AARRGGBB") and whether the bottom navigation
     * uses white text on the primary colour.
     */
    public static class Branding {

        private String primaryColorString;
        private String accentColorString;
        private int primaryColor;
        private int accentColor;
        private boolean whiteNavText;

        private Branding() {
        }

        /**
         * A missing primary colour is black; a missing accent colour is the primary colour.
         */
        static Branding fromJson(JSONObject json) throws JSONException {
            Branding branding = new Branding();
            branding.primaryColorString = optString(json, "primary_color");
            branding.accentColorString = optString(json, "accent_color");
            branding.primaryColor = parseColor(branding.primaryColorString, Color.BLACK);
            branding.accentColor = parseColor(branding.accentColorString, branding.primaryColor);
            branding.whiteNavText = json.optBoolean("white_nav_text", false);
            return branding;
        }

        private static int parseColor(String color, int fallback) throws JSONException {
            if (Strings.isNullOrEmpty(color)) {
                return fallback;
            }
            try {
                return Color.parseColor(color.trim());
            } catch (IllegalArgumentException e) {
                throw new JSONException("Invalid color: " + color);
            }
        }

        JSONObject toJsonObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("primary_color", primaryColorString);
            json.put("accent_color", accentColorString);
            json.put("white_nav_text", whiteNavText);
            return json;
        }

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

    private String id;
    private String name;
    private AppLocation location;
    private AppOrganization organization;
    private AppFeatured featured;
    private Branding branding;
    private boolean accountFeature;
    private boolean locationFeature;
    private JSONObject sku;

    public AppEntry() {
    }

    /**
     * Null for a null or empty string; a string that is not an app's JSON throws.
     */
    public static AppEntry fromJson(String jsonString) throws JSONException {
        if (Strings.isNullOrEmpty(jsonString)) {
            return null;
        }
        JSONObject json = new JSONObject(jsonString);

        AppEntry app = new AppEntry();
        app.id = optString(json, "id");
        app.name = optString(json, "name");
        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            app.location = AppLocation.fromJson(location);
        }
        JSONObject organization = json.optJSONObject("organization");
        if (organization != null) {
            app.organization = AppOrganization.fromJson(organization);
        }
        JSONObject featured = json.optJSONObject("featured");
        if (featured != null) {
            app.featured = AppFeatured.fromJson(featured);
        }
        JSONObject branding = json.optJSONObject("branding");
        if (branding != null) {
            app.branding = Branding.fromJson(branding);
        }
        JSONObject features = json.optJSONObject("features");
        if (features != null) {
            app.accountFeature = features.optBoolean("account", false);
            app.locationFeature = features.optBoolean("location", false);
        }
        app.sku = json.optJSONObject("sku");
        return app;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            if (location != null) {
                json.put("location", location.toJsonObject());
            }
            if (organization != null) {
                json.put("organization", organization.toJsonObject());
            }
            if (featured != null) {
                json.put("featured", featured.toJsonObject());
            }
            if (branding != null) {
                json.put("branding", branding.toJsonObject());
            }
            JSONObject features = new JSONObject();
            features.put("account", accountFeature);
            features.put("location", locationFeature);
            json.put("features", features);
            if (sku != null) {
                json.put("sku", new JSONObject(sku.toString()));
            }
            return json.toString();
        } catch (JSONException e) {
            // Only a non-finite number could make put throw, and the coordinates come from JSON.
            throw new IllegalStateException("Could not write the app as JSON", e);
        }
    }

    /**
     * Null for a missing key or a JSON null.
     */
    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public AppLocation getLocation() {
        return location;
    }

    public void setLocation(AppLocation location) {
        this.location = location;
    }

    /**
     * The location, which carries the app's key and its login URL.
     */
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

    /**
     * Null when the app has no branding (e.g. a blank entry).
     */
    public Branding getBranding() {
        return branding;
    }

    /**
     * The purchased features (SKU) as the SDK reads them; null when the app has none.
     */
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
        return location != null && location.isLocationSharingEnabled();
    }

    /**
     * Whether the user info already fetched may be used again instead of fetching it from the
     * organization at each login.
     */
    public boolean canReuseUserInfo() {
        return organization != null && organization.canReuseUserInfo();
    }

    /**
     * Never null: Uri.EMPTY when the location has no website.
     */
    public Uri getWebsite() {
        if (location == null || Strings.isNullOrEmpty(location.getWebsite())) {
            return Uri.EMPTY;
        }
        return Uri.parse(location.getWebsite());
    }

    /**
     * Never null: empty when the location has no maps.
     */
    public List<MapInfo> getMaps() {
        if (location == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(location.getMaps());
    }

    /**
     * The location's default map (the one flagged default, else the first); null without maps.
     */
    public MapInfo getDefaultMap() {
        return location != null ? location.getDefaultMap() : null;
    }

    @Override
    public String toString() {
        return "AppEntry{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", location=" + (location != null ? location.getSlug() : null) +
                '}';
    }
}

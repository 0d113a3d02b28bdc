// Stand-in for the maker's SDK class com.valrorio.meridian.Meridian: the SDK's shared configuration
// (app context, API base URI, editor token, map settings) and its entry point, configure().
package com.valrorio.meridian;

import android.content.Context;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

import java.util.HashMap;
import java.util.Map;

public final class Meridian {

    private static volatile Meridian shared;
    // Analytics registers on its bus once per process, so a second configure() keeps it running.
    private static boolean analyticsStarted;

    private final Context context;
    private volatile String apiBaseUri = "https://api.example/";
    private volatile String editorToken = "";

    private Meridian(Context context) {
        this.context = context;
    }

    /** Makes the shared instance, then starts analytics once per process. */
    public static synchronized void configure(Context context) {
        Context appContext = context.getApplicationContext();
        shared = new Meridian(appContext);
        if (!analyticsStarted) {
            analyticsStarted = true;
            MeridianAnalytics.init(appContext);
            MeridianAnalytics.initKeen(appContext);
        }
    }

    public static Meridian getShared() {
        return shared;
    }

    public Context getContext() {
        return context;
    }

    public String getSDKVersion() {
        return "5.8.0";
    }

    /** Always ends in '/'; request paths are resolved against it. */
    public String getAPIBaseUri() {
        return apiBaseUri;
    }

    public void setAPIBaseUri(String uri) {
        apiBaseUri = uri.endsWith("/") ? uri : uri + "/";
    }

    /** Sent as "Authorization: Token ..." on API requests; "" when none is set. */
    public String getEditorToken() {
        return editorToken;
    }

    public void setEditorToken(String token) {
        editorToken = token;
    }

    private volatile Map<String, String> customHttpHeaders;

    /** Extra headers for API requests (RequestSetup adds them); null when none are set. */
    public Map<String, String> getCustomHttpHeaders() {
        return customHttpHeaders;
    }

    public void setCustomHttpHeaders(Map<String, String> headers) {
        customHttpHeaders = headers;
    }

    private volatile boolean useAnalytics = true;

    /** Analytics are on unless the host app turns them off. */
    public boolean shouldUseAnalytics() {
        return useAnalytics;
    }

    public void setUseAnalytics(boolean useAnalytics) {
        this.useAnalytics = useAnalytics;
    }

    public boolean appMakerEnabled() {
        return Sku.getShared().appMakerEnabled();
    }

    public boolean showBlueDot() {
        return Sku.getShared().blueDotEnabled();
    }

    public boolean campaignsEnabled() {
        return Sku.getShared().campaignsEnabled();
    }

    public boolean showMaps() {
        return Sku.getShared().mapsEnabled();
    }

    // Map and tags settings, kept for the map renderer, which is not rebuilt here.
    private final Map<String, Object> settings = new HashMap<>();

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setTagsBaseUri(String uri) {
        settings.put("tagsBaseUri", uri);
    }

    public void setAutoAdvanceRoutes(boolean autoAdvanceRoutes) {
        settings.put("autoAdvanceRoutes", autoAdvanceRoutes);
    }

    public void setShowCompass(boolean showCompass) {
        settings.put("showCompass", showCompass);
    }

    public void setShowTags(boolean showTags) {
        settings.put("showTags", showTags);
    }

    public void setShowUnpublishedMaps(boolean showUnpublishedMaps) {
        settings.put("showUnpublishedMaps", showUnpublishedMaps);
    }

    public void setPickerStyle(LevelPickerControl.PickerStyle pickerStyle) {
        settings.put("pickerStyle", pickerStyle);
    }

    public void setSystemLocationAccuracyThreshold(float meters) {
        settings.put("systemLocationAccuracyThreshold", meters);
    }

    public void setBuildingsThreshold(int buildingsThreshold) {
        settings.put("buildingsThreshold", buildingsThreshold);
    }
}

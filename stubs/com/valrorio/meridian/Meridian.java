// Stand-in for the maker's SDK class com.valrorio.meridian.Meridian: the SDK's shared configuration
// (app context, API base URI, editor token, map settings) and its entry point, configure().
package com.valrorio.meridian;

import android.content.Context;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Meridian {

    public static final String SDK_VERSION = "5.8.0";
    /** API base used until the app sets its own (setAPIBaseUri). */
    public static final String DEFAULT_API_BASE_URI = "https://api.example/";

    private static final MeridianLogger LOG = MeridianLogger.forTag("Meridian");

    private static volatile Meridian shared;
    // Analytics registers itself on its bus once per process; a second configure() (e.g. a new
    // Application instance in the same process) keeps the running analytics.
    private static boolean analyticsStarted;

    private final Context context;
    private volatile String apiBaseUri = DEFAULT_API_BASE_URI;
    private volatile String tagsBaseUri;
    private volatile String editorToken = "";
    private volatile Map<String, String> customHttpHeaders;
    private volatile boolean useAnalytics = true;

    private boolean autoAdvanceRoutes;
    private boolean showCompass;
    private boolean showTags;
    private boolean showUnpublishedMaps;
    private LevelPickerControl.PickerStyle pickerStyle = LevelPickerControl.PickerStyle.PICKER_SEARCH;
    private float systemLocationAccuracyThreshold;
    private int buildingsThreshold;

    private Meridian(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance for this app and then starts analytics (Google Analytics
     * trackers and the Keen client). Call it from Application.onCreate on the main thread.
     */
    public static synchronized void configure(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("configure needs a context");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        shared = new Meridian(appContext);
        LOG.d("Configured SDK %s for %s", SDK_VERSION, appContext.getPackageName());
        if (!analyticsStarted) {
            analyticsStarted = true;
            MeridianAnalytics.init(appContext);
            MeridianAnalytics.initKeen(appContext);
        }
    }

    /** The instance configure() made; null before configure(). */
    public static Meridian getShared() {
        return shared;
    }

    public Context getContext() {
        return context;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /** Always ends in '/'. Request paths are resolved against it. */
    public String getAPIBaseUri() {
        return apiBaseUri;
    }

    /** A null or empty uri restores the default; a missing trailing '/' is added. */
    public void setAPIBaseUri(String uri) {
        apiBaseUri = withTrailingSlash(uri, DEFAULT_API_BASE_URI);
    }

    public String getTagsBaseUri() {
        return tagsBaseUri;
    }

    public void setTagsBaseUri(String uri) {
        tagsBaseUri = uri == null || uri.length() == 0 ? null : withTrailingSlash(uri, null);
    }

    /** The token sent as "Authorization: Token ..." on API requests; "" when none is set. */
    public String getEditorToken() {
        return editorToken;
    }

    public void setEditorToken(String token) {
        editorToken = token != null ? token : "";
    }

    /** Extra headers sent on every API request; null unless set. */
    public Map<String, String> getCustomHttpHeaders() {
        return customHttpHeaders;
    }

    /** A null or empty map removes them. */
    public void setCustomHttpHeaders(Map<String, String> headers) {
        customHttpHeaders = headers == null || headers.isEmpty()
                ? null : Collections.unmodifiableMap(new HashMap<>(headers));
    }

    public boolean shouldUseAnalytics() {
        return useAnalytics;
    }

    public void setUseAnalytics(boolean useAnalytics) {
        this.useAnalytics = useAnalytics;
    }

    /** Whether the SKU includes the app maker (a purchase; off unless the SKU grants it). */
    public boolean appMakerEnabled() {
        return Sku.getShared().appMakerEnabled();
    }

    /** Whether the SKU includes the blue dot (the device's own position on maps). */
    public boolean showBlueDot() {
        return Sku.getShared().blueDotEnabled();
    }

    public boolean campaignsEnabled() {
        return Sku.getShared().campaignsEnabled();
    }

    public boolean showMaps() {
        return Sku.getShared().mapsEnabled();
    }

    public boolean getAutoAdvanceRoutes() {
        return autoAdvanceRoutes;
    }

    public void setAutoAdvanceRoutes(boolean autoAdvanceRoutes) {
        this.autoAdvanceRoutes = autoAdvanceRoutes;
    }

    public boolean getShowCompass() {
        return showCompass;
    }

    public void setShowCompass(boolean showCompass) {
        this.showCompass = showCompass;
    }

    public boolean getShowTags() {
        return showTags;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }

    public boolean getShowUnpublishedMaps() {
        return showUnpublishedMaps;
    }

    public void setShowUnpublishedMaps(boolean showUnpublishedMaps) {
        this.showUnpublishedMaps = showUnpublishedMaps;
    }

    public LevelPickerControl.PickerStyle getPickerStyle() {
        return pickerStyle;
    }

    public void setPickerStyle(LevelPickerControl.PickerStyle pickerStyle) {
        this.pickerStyle = pickerStyle;
    }

    /** Location fixes less accurate than this many meters are not used. */
    public float getSystemLocationAccuracyThreshold() {
        return systemLocationAccuracyThreshold;
    }

    public void setSystemLocationAccuracyThreshold(float meters) {
        this.systemLocationAccuracyThreshold = meters;
    }

    public int getBuildingsThreshold() {
        return buildingsThreshold;
    }

    public void setBuildingsThreshold(int buildingsThreshold) {
        this.buildingsThreshold = buildingsThreshold;
    }

    private static String withTrailingSlash(String uri, String fallback) {
        if (uri == null || uri.length() == 0) {
            return fallback;
        }
        return uri.endsWith("/") ? uri : uri + "/";
    }
}

/*
 * Collects SDK analytics and sends them to two back ends: Google Analytics trackers for screens,
 * events and crashes, and a Keen client for collection-based events. The static entry points check
 * that analytics is enabled, wrap their arguments in a small event object and post it on a shared
 * Otto bus. The single instance is registered on that bus by init and handles each event type in a
 * matching on(...) method. Static fields hold location, org, app and map context; the setters fill
 * them in, and the payload and hit builders read them when each event is handled. The Keen paths
 * also need initKeen to have run, because they check KeenClient.isInitialized before doing any
 * work.
 */
package com.valrorio.meridian.internal.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.VolleyError;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.util.ConfigReader;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.AnalyticsAccessTokenRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.AppLifecycleListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * At most one instance exists, created in the static initializer only when every class listed by
 * requiredClassNames loads. Without it, isAnalyticsEnabled is false, and every setter, event call
 * and log call returns without effect.
 */
public class MeridianAnalytics {

    /**
     * Initializes the Keen Client for analytics.
     * */
    public static void initKeen(Context context) {
        // Skipped when the static initializer left instance null, so the Keen client is not
        // initialized here and the Keen paths stay inactive.
        if (instance == null) {
            return;
        }
        // The build flavor read here later becomes the app name in buildAppInfo, after
        // formatEventName splits it into words; it falls back to an empty string.
        flavor = ConfigReader.getStringBuildConfig(context, "FLAVOR","");
        KeenClient.Builder builder = new JavaKeenClientBuilder();
        builder.withHttpHandler(new KeenHttpHandler());
        // The client is built with a KeenHttpHandler and then registered as the process-wide
        // client by initialize. Later code reaches it through the static keenClient field and
        // gates on KeenClient.isInitialized.
        keenClient = builder.build();
        // This device id becomes anonymousId in the context of every Keen event except those for
        // the directions and heatmaps collections.
        anonymousId = CampaignsService.getDeviceId(context);
        KeenClient.initialize(keenClient);
        // The project id set here is also the one ClearEventsTask reads stored event handles for,
        // so the two must stay the same.
        KeenProject project = new KeenProject("fake_project_id", "fake_write_key", "fake_read_key");
        keenClient.setDefaultProject(project);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    /**
     * Each constant pairs a display category name with a Keen collection name. In this class only
     * the DIRECTIONS and HEATMAPS collection names are read, to choose which context on(KeenEvent)
     * attaches.
     */
    public enum EventType
    {
        ENGAGEMENT("App Engagement", "user_engagement"),
        SESSION("Session", "sessions"),
        CAMPAIGN("Campaigns", "campaigns"),
        DIRECTIONS("Directions", "directions"),
        MAPS("Maps", "maps"),
        HEATMAPS("Heatmaps", "heatmaps"),
        SEARCH("Search", "search"),
        LOCATIONSHARING("Location Sharing", "location_sharing"),
        LIFECYCLE("Lifecycle Events", "lifecycle"),
        SCREENVIEW("Screen View", "screenviews");

        private String categoryName;
        private String collectionName;

        EventType(String categoryName, String collectionName) {
            this.categoryName = categoryName;
            this.collectionName = collectionName;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getCollectionName() {
            return collectionName;
        }
    }

    public static final String PASSIVE_CAMPAIGN = "passive";
    public static final String ACTIVE_CAMPAIGN = "active";

    // Base type of all events posted on the analytics bus.
    static class AnalyticsEvent {
        /**
         * This private constructor, together with the private constructor on every subclass, means
         * only code inside MeridianAnalytics can create events. Each post therefore goes through
         * the static entry points and their enabled checks.
         */
        private AnalyticsEvent() {}
    }
    /**
     * Carries a Keen collection name and the caller's properties. The timestamp goes into the
     * context as a global property, while the map itself is what gets queued.
     */
    static class KeenEvent extends AnalyticsEvent {
        String collection;
        String timestamp;
        Map<String, Object> map;

        @Override
        public String toString() {
            return "KeenEvent{" +
                    "collection='" + collection + '\'' +
                    ", map='" + map + '\'' +
                    '}';
        }

        private KeenEvent() {}
    }

    /**
     * The screen name that on(ScreenEvent) sets on each tracker before sending a screen view.
     */
    public static class ScreenEvent extends AnalyticsEvent {
        String name;

        @Override
        public String toString() {
            return "ScreenEvent{" +
                    "name='" + name + '\'' +
                    '}';
        }

        private ScreenEvent() {}
    }

    /**
     * The fields map onto a Google Analytics event hit: collection becomes the category, and
     * action, label and value are optional and are left off the hit when empty or null.
     */
    public static class EventEvent extends AnalyticsEvent {
        String collection;
        String action;
        String label;
        Long value;

        @Override
        public String toString() {
            return "EventEvent{" +
                    "collection='" + collection + '\'' +
                    ", action='" + action + '\'' +
                    ", label='" + label + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        private EventEvent() {}
    }

    /**
     * The message and throwable are joined into one exception-hit description, message first, then
     * the stack trace.
     */
    public static class CrashEvent extends AnalyticsEvent {
        String message;
        Throwable throwable;

        @Override
        public String toString() {
            return "CrashEvent{" +
                    "message='" + message + '\'' +
                    ", th=" + throwable +
                    '}';
        }

        private CrashEvent() {}
    }

    /**
     * Obtained by the first init call and reused for every tracker made afterwards; createTracker
     * returns null while it is unset.
     */
    private GoogleAnalytics googleAnalytics = null;
    /**
     * Every tracker in this list receives every screen, event and crash hit. init fills it and
     * replaceActiveTrackers changes it.
     */
    private List<Tracker> trackers = new ArrayList<>();
    /**
     * vertical and skuUsage live on the instance, unlike the other context values. They are
     * written only through setVertical and setSKUUsage and feed custom dimensions 4 and 6.
     */
    private String vertical;
    private static KeenClient keenClient;
    private String skuUsage;

    private static final MeridianLogger logger = MeridianLogger.forTag("MeridianAnalytics");
    private static MeridianAnalytics instance;

    /**
     * Shared context written by the setters and read whenever a payload or hit is built, so a
     * value set once applies to every later event until it is changed.
     */
    private static String anonymousId;
    private static String locationId;
    private static String appVersion;
    private static String orgId;
    private static String orgName;
    private static String appName;
    private static String locationName;
    private static String appType;
    private static String mapId;
    private static String namespace;
    private static String url;
    private static String fromPlacemarkId;
    private static String toPlacemarkId;
    private static String fromMapId;
    private static String toMapId;
    private static String accessToken;
    private static String flavor;

    /* Posts an event for the given Keen collection. */
    public static void analyticsEvent(String collection, Map<String, Object> map, String timestamp) {
        // The properties go onto the bus as they are; the context is added only when the event is
        // handled.
        if (!isAnalyticsEnabled()) { return; }
        KeenEvent event = new KeenEvent();
        event.collection = collection;
        event.map =  map;
        event.timestamp = timestamp;
        postEvent(event);
    }

    /* Takes a screenName and sends it as a screen view to the Google Analytics trackers. */
    public static void screen(String name) {
        if (!isAnalyticsEnabled()) { return; }
        ScreenEvent event = new ScreenEvent();
        event.name = name;
        postEvent(event);
    }

    /* Takes a collection, action, label and value and sends it to the Google Analytics trackers. */
    public static void event(String collection, String action, String label, Long value) {
            if (!isAnalyticsEnabled()) { return; }
            EventEvent event = new EventEvent();
        event.collection = collection;
        event.action = action;
        event.label = label;
        event.value = value;
        postEvent(event);
    }

    /**
     * The shorter overloads fill the missing trailing arguments with null, which on(EventEvent)
     * then leaves off the hit.
     */
    public static void event(String collection) {
        event(collection, null, null);
    }
    public static void event(String collection, String action) {
        event(collection, action, null);
    }
    public static void event(String collection, String action, String label) {
        event(collection, action, label, null);
    }

    /* Takes the message and throwable error and sends it through the OttoBus. */
    public static void crash(String message, Throwable throwable) {
        if (!isAnalyticsEnabled()) { return; }
        CrashEvent event = new CrashEvent();
        event.throwable = throwable;
        event.message = message;
        postEvent(event);
    }

    /* Bus that carries the analytics events. */
    private static class OttoBus extends Bus {

        /**
         * ThreadEnforcer.ANY lets events be posted from any thread. Otto dispatches each event on
         * the posting thread, so GA hits and Keen context building run there too.
         */
        private final static OttoBus sharedInstance = new OttoBus(ThreadEnforcer.ANY);

        public static OttoBus getInstance() {
            return sharedInstance;
        }

        private OttoBus(ThreadEnforcer enforcer) {
            super(enforcer);
        }
    }

    /**
     * Checks the enabled state again and drops Keen events when the Keen client was never
     * initialized, so those never reach the bus. Other event types go through, and Otto routes
     * each one to the on(...) method whose parameter type matches.
     */
    private static void postEvent(AnalyticsEvent e) {
        if (!isAnalyticsEnabled()) { return; }
        if (e instanceof KeenEvent) {
            if (!KeenClient.isInitialized()) { return; }
        }
        logger.d("Posting analytics event: %s", e.toString());
        OttoBus.getInstance().post(e);
    }

    /**
     * These are classes from optional dependencies whose absence disables analytics. The static
     * initializer loads each one by name and stops at the first that is missing.
     */
    private static List<String> requiredClassNames() {
        List<String> classes = new ArrayList<>();
        classes.add("io.keen.client.java.KeenClient");
        classes.add("androidx.lifecycle.ProcessLifecycleOwner");
        classes.add("com.google.android.gms.analytics.GoogleAnalytics");
        return classes;
    }

    static {
        // next records which class was being loaded, so the log names the one that failed.
        String next = null;
        try {
            for (String aName : requiredClassNames()) {
                next = aName;
                Class.forName(next);
            }
            // Instantiates our Analytics instance if the classes exist
            instance = new MeridianAnalytics();
        } catch (ClassNotFoundException e) {
            // When any class is missing, instance stays null, which makes isAnalyticsEnabled false
            // for the lifetime of the process.
            logger.d(next + "not found, events will not be reported.");
        }
        // These defaults are set whether or not loading succeeded. setAppType, setNamespace and
        // setAppVersion can replace them later.
        appType = "SDK";
        namespace = "com.valrorio.meridian";
        appVersion = "5.8.0";
    }

    /* Uses the track ids of the analytics passed in to initialize tracker objects. */
    private static Tracker createTracker(String trackerId) {
        // Returns null, and callers then log a warning, when init has not obtained
        // GoogleAnalytics, analytics is disabled, or the id is null or empty.
        if (instance == null || instance.googleAnalytics == null) { return null; }
        if (!isAnalyticsEnabled() || trackerId == null || Strings.isNullOrEmpty(trackerId)) {
            return null;
        }
        Tracker tracker = instance.googleAnalytics.newTracker(trackerId);
        // Every tracker reports the same fixed app id, whatever the host app is.
        tracker.setAppId("com.valrorio.meridian");
        return tracker;
    }

    /**
     * Builds the app section of the Keen context. Its name is the build flavor split into words,
     * e.g. "stagingEu" gives "staging Eu", and an unset flavor gives an empty string.
     */
    private static Map<String, Object> buildAppInfo() {
        Map<String, Object> appMap = new HashMap<>();
        appMap.put("name", formatEventName(flavor));
        appMap.put("namespace", namespace);
        appMap.put("appType", appType);
        appMap.put("version", appVersion);
        appMap.put("sdkVersion", Meridian.getShared().getSDKVersion());
        return appMap;
    }

    /**
     * Builds Keen's own properties for a queued event: a timestamp from AnalyticsEventUtils and
     * the keen:date_time_parser addon. The addon reads context.timestamp from the global
     * properties and writes its parsed parts to context.timestampInfo.
     */
    private static Map<String, Object> buildKeenAddons() {
        // Timestamp Information Added into the Payload
        Map<String, Object> keenProperties = new HashMap<>();

        List<Object> inputArray = new ArrayList<>();
        Map<String, Object> addonMap = new HashMap<>();

        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("date_time", "context.timestamp");
        addonMap.put("name", "keen:date_time_parser");
        addonMap.put("input", inputMap);
        addonMap.put("output", "context.timestampInfo");

        inputArray.add(addonMap);
        keenProperties.put("timestamp", AnalyticsEventUtils.currentTimestamp());
        keenProperties.put("addons", inputArray);
        return keenProperties;
    }

    /**
     * Returns an empty map when no map id is set; buildContext uses that empty case to leave out
     * the map entry.
     */
    private static Map<String, Object> buildMapInfo() {
        Map<String, Object> mapInfo = new HashMap<>();
        if (mapId != null) {
            mapInfo.put("id", mapId);
        }
        return mapInfo;
    }

    /**
     * Only modelVersion is always present. Each id or name is added only when non-empty, so an
     * unset or cleared value drops out instead of being sent as null or blank.
     */
    private static Map<String, Object> buildMeridianInfo() {
        Map<String, Object> values = new HashMap<>();
        if (!Strings.isNullOrEmpty(locationId)) {
            values.put("locationId", locationId);
        }
        values.put("modelVersion", "V1");
        if (!Strings.isNullOrEmpty(orgId)) {
            values.put("orgId", orgId);
        }
        if (!Strings.isNullOrEmpty(locationName)) {
            values.put("locationName", locationName);
        }
        if (!Strings.isNullOrEmpty(orgName)) {
            values.put("orgName", orgName);
        }
        return values;
    }

    private static Map<String, Object> buildOsInfo() {
        Map<String, Object> osInfo = new HashMap<>();
        osInfo.put("name", "android");
        // The OS version is the numeric API level as a string, e.g. 33 becomes "33".
        osInfo.put("version", Integer.toString(Build.VERSION.SDK_INT));
        return osInfo;
    }

    /**
     * Builds the context for the directions and heatmaps collections. It holds the caller's
     * timestamp, a fresh UUID per call so each event gets its own clientEventId, the first system
     * locale, and the Meridian, OS and app sections. The map section goes under meridian only when
     * a map id is set.
     */
    private static Map<String, Object> buildContext(String timestamp) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> meridianInfo = new HashMap<>(buildMeridianInfo());
        map.put("timestamp", timestamp);
        map.put("clientEventId", UUID.randomUUID().toString());
        // Resources.getSystem reads the device configuration, so this is the system locale, not
        // one set by an app context.
        map.put("locale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));

        if (buildMapInfo().size() > 0) {
            meridianInfo.put("map", buildMapInfo());
        }
        map.put("meridian", meridianInfo);
        map.put("os", buildOsInfo());
        map.put("app", buildAppInfo());

        return map;
    }

    /**
     * Same as buildContext plus anonymousId, the device id from initKeen; anonymousId is null if
     * initKeen never ran.
     */
    private static Map<String, Object> buildContextWithAnonymousId(String timestamp) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> meridianInfo = new HashMap<>(buildMeridianInfo());
        map.put("timestamp", timestamp);
        map.put("clientEventId", UUID.randomUUID().toString());
        map.put("locale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));
        if (buildMapInfo().size() > 0) { meridianInfo.put("map", buildMapInfo()); }
        map.put("meridian", meridianInfo);
        map.put("os", buildOsInfo());
        map.put("app", buildAppInfo());
        map.put("anonymousId", anonymousId);
        return map;
    }

    /**
     * Searches the trackers one by one for a matching &tid value, the tracking id each tracker was
     * created with; returns null when no tracker matches.
     */
    private static Tracker findTracker(String id) {
        for (int i = 0; i < instance.trackers.size(); i++) {
            Tracker tracker = instance.trackers.get(i);
            if (tracker != null && tracker.get("&tid").equals(id)) {
                return tracker;
            }
        }
        return null;
    }
    /**
     * Inserts a space at each camel-case boundary and before a non-letter that follows a letter.
     * For example, "XMLParser" becomes "XML Parser", "appDebug" becomes "app Debug" and "app2"
     * becomes "app 2"; null or empty input gives "".
     */
    private static String formatEventName(String val) {
        if (Strings.isNullOrEmpty(val)) return "";
        String regex = String.format("%s|%s|%s",
                "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])",
                "(?<=[A-Za-z])(?=[^A-Za-z])");
        return val.replaceAll(regex, " ");
    }

    private static String collectionSchemaUrl(String collection) {
        // For example, "sessions" gives
        // "com.valrorio.meridian/collections/sessions/v1.collection.schema.json".
        return String.format("com.valrorio.meridian/collections/%s/v1.collection.schema.json", collection);
    }

    /**
     * Sends nothing itself. It installs the payload as global properties on the shared Keen
     * client, which adds them to events queued after this call; this is how the context reaches
     * the event queued in on(KeenEvent).
     */
    private static void sendKeenEvent(String collection, String timestamp) {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> context = buildContext(timestamp);
        payload.put("context", context);
        payload.put("schema", collectionSchemaUrl(collection));
        payload.put("collection", collection);
        keenClient.setGlobalProperties(payload);
    }

    /**
     * Identical to sendKeenEvent, except that the context includes anonymousId.
     */
    private static void sendKeenEventWithAnonymousId(String collection, String timestamp) {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> context = buildContextWithAnonymousId(timestamp);
        payload.put("context", context);
        payload.put("schema", collectionSchemaUrl(collection));
        payload.put("collection", collection);
        keenClient.setGlobalProperties(payload);
    }

    /**
     * Sets the context first and then queues the event's map off the calling thread. Directions
     * and heatmaps get the context without anonymousId; every other collection, such as
     * "sessions", includes it.
     */
    @Subscribe public void on(KeenEvent event) {
        if (!KeenClient.isInitialized() || !isAnalyticsEnabled()) { return; }
        if (event.collection.equals(EventType.DIRECTIONS.getCollectionName()) ||
                event.collection.equals(EventType.HEATMAPS.getCollectionName())) {
            sendKeenEvent(event.collection, event.timestamp);
        } else {
            sendKeenEventWithAnonymousId(event.collection, event.timestamp);
        }
        // The AsyncTask queues the event off the calling thread; flushing happens separately, in
        // sendQueueEventsAsync.
        new SendKeenEventTask().execute(event);
    }

    /**
     * Sends one exception hit per tracker, each with the same custom dimensions; the description
     * joins the message and the stack trace with " - ".
     */
    @Subscribe public void on(CrashEvent event) {
        if (!isAnalyticsEnabled()) { return; }
        for (Tracker tracker : instance.trackers) {
            HitBuilders.ExceptionBuilder hitBuilder = new HitBuilders.ExceptionBuilder();
            applyCustomDimensions(hitBuilder);

            hitBuilder.setDescription(event.message + " - " + Log.getStackTraceString(event.throwable));
            tracker.send(hitBuilder.build());
        }
    }

    private static class SendKeenEventTask extends AsyncTask<KeenEvent, Void, Void> {
        @Override
        protected Void doInBackground(KeenEvent... events) {
            // Only the first event passed to execute is queued; on(KeenEvent) always passes
            // exactly one.
            KeenEvent event = events[0];
            keenClient.queueEvent(event.collection, event.map, buildKeenAddons());
            return null;
        }
    }

    /**
     * Removes every stored Keen event under the project id set in initKeen. clearKeenEvents starts
     * it when locationId is cleared or when the token request gets HTTP 409.
     */
    private static class ClearEventsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Events are stored under the placeholder project id
                Map<String, List<Object>> dbcache = keenClient.getEventStore().getHandles("fake_project_id");

                // Each entry maps a collection to handles of its stored events, and every handle
                // is removed.
                for (Map.Entry<String, List<Object>> entry : dbcache.entrySet()) {
                    for (Object value : entry.getValue()) {
                        keenClient.getEventStore().remove(value);
                    }
                }
            } catch (IOException e) {
                // An IOException from reading or removing stops the loop and is only logged;
                // events already removed stay removed.
                logger.d("Error clearing events");
            }
            return null;
        }
    }

    @Subscribe
    public void on(ScreenEvent event) {
        if (!isAnalyticsEnabled()) { return; }
        for (Tracker tracker : instance.trackers) {
            // setScreenName persists on the tracker, so later hits from that tracker also carry
            // this screen name.
            tracker.setScreenName(event.name);
            HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            applyCustomDimensions(screenViewBuilder);
            tracker.send(screenViewBuilder.build());
        }
    }

    @Subscribe
    public void on(EventEvent event) {
        if (!isAnalyticsEnabled()) { return; }
        for (Tracker tracker : instance.trackers) {
            HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
            hitBuilder.setCategory(event.collection);
            if (!Strings.isNullOrEmpty(event.action)) hitBuilder.setAction(event.action);
            if (!Strings.isNullOrEmpty(event.label)) hitBuilder.setLabel(event.label);
            if (event.value != null) hitBuilder.setValue(event.value);
            applyCustomDimensions(hitBuilder);
            tracker.send(hitBuilder.build());
        }
    }

    /**
     * Adds the same custom dimensions to every GA hit: 1 location id, 2 SDK version, 3 org id, 4
     * vertical, 5 the fixed "SDK", 6 SKU usage and 7 org and app name. Unset values are skipped,
     * except 2 and 5, which are always set.
     */
    private void applyCustomDimensions(HitBuilders.HitBuilder hitBuilder) {
        if (!Strings.isNullOrEmpty(locationId)) {
            hitBuilder.setCustomDimension(1, locationId);
        }
        hitBuilder.setCustomDimension(2, Meridian.getShared().getSDKVersion());
        if (!Strings.isNullOrEmpty(orgId)) {
            hitBuilder.setCustomDimension(3, orgId);
        }
        if (!Strings.isNullOrEmpty(vertical)) {
            hitBuilder.setCustomDimension(4, vertical);
        }
        hitBuilder.setCustomDimension(5, "SDK");
        if (!Strings.isNullOrEmpty(skuUsage)) {
            hitBuilder.setCustomDimension(6, skuUsage);
        }
        // Dimension 7 combines both names when both are present, e.g. "Org" and "App" give "Org -
        // App". Otherwise it uses whichever one is set, and it is left off when neither is.
        if (!Strings.isNullOrEmpty(orgName) && !Strings.isNullOrEmpty(appName)) {
            hitBuilder.setCustomDimension(7, orgName + " - " + appName);
        } else if (!Strings.isNullOrEmpty(orgName)) {
            hitBuilder.setCustomDimension(7, orgName);
        } else if (!Strings.isNullOrEmpty(appName)) {
            hitBuilder.setCustomDimension(7, appName);
        }
    }

    /**
     * Uploads everything queued on the Keen client asynchronously; does nothing before initKeen or
     * when analytics is disabled.
     */
    public static void sendQueueEventsAsync() {
        if (!KeenClient.isInitialized() || !isAnalyticsEnabled()) { return; }
        keenClient.sendQueuedEventsAsync();
    }

    public static void init(Context context) {
        // Uses a built-in tracker id and no extra trackers.
        init(context, "UA-00000000-0", null);
    }

    /**
     * Gets GoogleAnalytics once, creates the first tracker and any extra ones, and only then
     * registers the instance on the bus. Until that registration, posted events have no
     * subscriber, so the on(...) methods never run.
     */
    public static void init(Context context, String firstTrackerId, String[] otherTrackerIds) {
        if (instance == null) { return; }
        if (instance.googleAnalytics == null) {
            instance.googleAnalytics = GoogleAnalytics.getInstance(context);
        }

        Tracker tracker = createTracker(firstTrackerId);
        if (tracker != null) {
            tracker.enableExceptionReporting(true);
            instance.trackers.add(tracker);
        } else {
            logger.w("Unable to initialize our Google Analytics tracker");
        }

        if (otherTrackerIds != null) {
            for (String trackerId : otherTrackerIds) {
                // Null or empty extra ids are skipped silently, unlike a failing first id, which
                // logs a warning.
                if (!Strings.isNullOrEmpty(trackerId)) {
                    tracker = createTracker(trackerId);
                    if (tracker != null) {
                        tracker.enableExceptionReporting(true);
                        instance.trackers.add(tracker);
                        logger.d("Adding Google Analytics tracker for id %s", trackerId);
                    }
                    else {
                        logger.w("Unable to initialize Google Analytics tracker for id %s", trackerId);
                    }
                }
            }
        }

        OttoBus.getInstance().register(instance);
    }

    public static String getLocationId() {
        return locationId;
    }

    public static String getOrgId() {
        return orgId;
    }

    /**
     * Adds a tracker for each active id that has none yet, leaving existing trackers as they are,
     * then removes trackers for the removed ids. An id that appears in both arrays ends up
     * removed, because removal runs second.
     */
    public static void replaceActiveTrackers(String[] activeTrackerIds, String[] removedTrackerIds) {
        if (Meridian.getShared() == null || !isAnalyticsEnabled()) {
            return;
        }

        // Add the trackers that are currently enabled.
        if (activeTrackerIds != null) {
            Tracker tracker;
            for (String trackerId : activeTrackerIds) {
                tracker = findTracker(trackerId);
                if (tracker == null) {
                    tracker = createTracker(trackerId);
                    if (tracker != null) {
                        tracker.enableExceptionReporting(true);
                        instance.trackers.add(tracker);
                    } else {
                        logger.w("Unable to initialize Google Analytics tracker for id %s", trackerId);
                    }
                }
            }
        }

        // Remove trackers that used to be enabled.
        if (removedTrackerIds != null) {
            for (String trackerId : removedTrackerIds) {
                Tracker tracker = findTracker(trackerId);
                if (tracker != null)
                    instance.trackers.remove(tracker);
            }
        }
    }

    public static void setAppName(String appName) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.appName = appName;
    }

    public static void setAppType(String appType) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.appType = appType;
    }

    public static void setAppVersion(String appVersion) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.appVersion = appVersion;
    }

    public static void setLocationId(String id) {
        if (!isAnalyticsEnabled()) { return; }
        // A session start is logged when the stored id is empty or differs from the new one, and
        // it is logged before locationId changes. Setting the same non-empty id again logs
        // nothing.
        if (Strings.isNullOrEmpty(locationId) || !locationId.equals(id)) {
            logLifeCycleEvent("session_start", "Session Start");
        }
        locationId = id;
        // Clearing the location id also deletes every stored Keen event.
        if (Strings.isNullOrEmpty(id)) {
            clearKeenEvents();
        }
    }

    public static void setAccessToken(String token) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.accessToken = token;
    }

    public static String getAccessToken() {
        return MeridianAnalytics.accessToken;
    }

    /**
     * Requests an analytics token only when a location or org id is known and no token is stored.
     * On success it stores the token and, if sendEvents is true, logs a session start and flushes
     * the queued events. When a token already exists or neither id is set, sendEvents alone
     * decides whether to flush.
     */
    public static void setAccessTokenAndSendEvent(boolean sendEvents) {
        if (!isAnalyticsEnabled() || !KeenClient.isInitialized()) return;

        if ((locationId != null || orgId != null) && Strings.isNullOrEmpty(accessToken)) {
            new AnalyticsAccessTokenRequest.Builder().
                setLocationId(locationId).
                setOrgId(orgId).
                setListener(new MeridianRequest.Listener<AnalyticsAccessToken>() {
                    @Override
                    public void onResponse(AnalyticsAccessToken response) {
                        if (response != null) {
                            MeridianAnalytics.setAccessToken(response.getAccessToken());
                            if (sendEvents) {
                                logLifeCycleEvent("session_start", "Session Start");
                                sendQueueEventsAsync();
                            }
                        }
                    }
                }).
                setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Any error drops the stored token, so the next call requests one again; a
                        // 409 response also deletes all stored Keen events.
                        setAccessToken(null);
                        if (throwable instanceof VolleyError) {
                            VolleyError volleyError = (VolleyError) throwable;
                            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 409) {
                                clearKeenEvents();
                            }
                        }
                    }
                }).
                build().sendRequest();
        } else if (sendEvents) {
            sendQueueEventsAsync();
        }
    }

    /**
     * Does nothing before KeenClient is initialized; otherwise the deletion runs on a
     * ClearEventsTask.
     */
    static void clearKeenEvents() {
        if (!KeenClient.isInitialized()) return;

        new ClearEventsTask().execute();
    }

    public static void setMapId(String id) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.mapId = id;
    }

    public static void setLocationName(String locationName) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.locationName = locationName;
    }

    public static void setNamespace(String namespace) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.namespace = namespace;
    }

    public static void setOrgId(String orgId) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.orgId = orgId;
    }

    public static void setOrgName(String orgName) {
        if (!isAnalyticsEnabled()) { return; }
        MeridianAnalytics.orgName = orgName;
    }

    public static void setSKUUsage(String skuUsage) {
        if (!isAnalyticsEnabled()) { return; }
        // SKU usage and vertical are stored on the instance, which isAnalyticsEnabled has just
        // shown to be non-null.
        instance.skuUsage = skuUsage;
    }

    public static void setVertical(String vertical) {
        if (!isAnalyticsEnabled()) { return; }
        instance.vertical = vertical;
    }

    public static void setUrl(String urlString) {
        if (!isAnalyticsEnabled()) { return; }
        url = urlString;
    }

    public static void setFromPlacemarkId(String placemarkId) {
        if (!isAnalyticsEnabled()) { return; }
        fromPlacemarkId = placemarkId;
    }

    public static void setToPlacemarkId(String placemarkId) {
        if (!isAnalyticsEnabled()) { return; }
        toPlacemarkId = placemarkId;
    }

    public static void setFromMapId(String mapId) {
        if (!isAnalyticsEnabled()) { return; }
        fromMapId = mapId;
    }

    public static void setToMapId(String mapId) {
        if (!isAnalyticsEnabled()) { return; }
        toMapId = mapId;
    }

    /**
     * Returns the &cid value of the first tracker only, because the loop returns on its first
     * pass, or null when there are no trackers.
     */
    public static String getGATrackerId() {
        if (!isAnalyticsEnabled()) { return null; }
        for (Tracker tracker: instance.trackers) {
            return tracker.get("&cid");
        }
        return null;
    }

    public static void logMapEvent(String mapId) {
        if (!isAnalyticsEnabled()) { return; }
        // Stores the map id first, so both the map info passed along here and later contexts carry
        // it.
        setMapId(mapId);
        AnalyticsEventUtils.logMap(MeridianAnalytics.buildMapInfo());
    }

    public static void logLifeCycleEvent(String name, String value) {
        if (!isAnalyticsEnabled()) { return; }
        // The stored url is passed along with each lifecycle event.
        AnalyticsEventUtils.logLifeCycle(name, value, url);
    }

    public static void logUserEngagementEvent(String item, String context) {
        if (!isAnalyticsEnabled()) { return; }
        // Only "tabbar_pressed" and "tile_pressed" are logged; any other item is ignored.
        switch (item) {
            case "tabbar_pressed":
                AnalyticsEventUtils.logTabBarPressed(context);
                break;
            case "tile_pressed":
                AnalyticsEventUtils.logTilePressed(context);
                break;
        }
    }

    public static void logSearchEvent(String searchTerm) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logSearch(searchTerm);
    }

    public static void logScreenEvent(String screenName) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logScreen(screenName);
    }

    public static void logAnnotationTappedEvent(String name, String annotationId, String shapeId,
                                                List<String> geofenceIds, List<String> searchTerms, String triggerType) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logAnnotationTapped(name, annotationId, shapeId, geofenceIds, searchTerms, triggerType);
    }

    public static void logLocationSharingEvent(String eventName, String value) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logLocationSharing(eventName, value);
    }

    public static void logNotificationTappedEvent(String type, String action, String value) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logNotificationTapped(type, action, value);
    }

    public static void logDirectionsEvent(String action,
                                          String label,
                                          float walkTime,
                                          float walkDist,
                                          float dist,
                                          float elevation) {
        if (!isAnalyticsEnabled()) { return; }
        // The placemark and map ids come from the values stored by the from/to setters, not from
        // arguments.
        AnalyticsEventUtils.logDirections(
                action,
                label,
                fromPlacemarkId,
                toPlacemarkId,
                walkTime,
                walkDist,
                dist,
                elevation,
                fromMapId,
                toMapId
        );
    }

    public static void logCampaignEvent(String action,
                                        String label,
                                        String id,
                                        String name,
                                        String ntfId,
                                        String ntfTitle,
                                        long geofenceId,
                                        String mapId) {
        if (!isAnalyticsEnabled()) { return; }
        AnalyticsEventUtils.logCampaign(
                action,
                label,
                id,
                name,
                ntfId,
                ntfTitle,
                geofenceId,
                mapId
        );
    }

    public static void logDirectionsEvent(String action, String messageType, float messageDwellMs, float messageDwellDistance, float estimateTotalPathDistance, float actualTotalPathDistance, String fromMapId, String toMapId) {
        if (!isAnalyticsEnabled()) { return; }
        // Unlike the other overload, this one takes the map ids from its arguments, while the
        // placemark ids still come from the stored fields.
        AnalyticsEventUtils.logDirections(
                action,
                messageType,
                fromPlacemarkId,
                toPlacemarkId,
                messageDwellMs,
                messageDwellDistance,
                estimateTotalPathDistance,
                actualTotalPathDistance,
                fromMapId,
                toMapId
        );
    }

    public static void logHeatMapsEvent(PointF point, String s) {
        isAnalyticsEnabled();
    }

    /**
     * Serves as the gate for the setters and the event and log calls. It needs the instance from
     * the static initializer and the analytics setting of the shared Meridian object.
     */
    private static boolean isAnalyticsEnabled() {
        return instance != null && Meridian.getShared().shouldUseAnalytics();
    }

}

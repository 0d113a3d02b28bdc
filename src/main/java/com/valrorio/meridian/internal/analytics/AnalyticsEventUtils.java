package com.valrorio.meridian.internal.analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the analytics event of each kind from its parameters and hands it to MeridianAnalytics
 * for its Keen collection, stamped with the current time.
 */
public final class AnalyticsEventUtils {

    private AnalyticsEventUtils() {
    }

    /**
     * The current time in ISO-8601 UTC with milliseconds, e.g. "2026-01-01T12:00:00.000Z".
     */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A map was shown; mapInfo holds its id.
     */
    public static void logMap(Map<String, Object> mapInfo) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", "map_view");
        event.put("map", mapInfo != null ? new HashMap<>(mapInfo) : new HashMap<String, Object>());
        send(MeridianAnalytics.EventType.MAPS, event);
    }

    public static void logLifeCycle(String name, String value, String url) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("value", value);
        if (url != null) {
            event.put("url", url);
        }
        send(MeridianAnalytics.EventType.LIFECYCLE, event);
    }

    public static void logTabBarPressed(String context) {
        logEngagement("tabbar_pressed", context);
    }

    public static void logTilePressed(String context) {
        logEngagement("tile_pressed", context);
    }

    private static void logEngagement(String name, String context) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("value", context);
        send(MeridianAnalytics.EventType.ENGAGEMENT, event);
    }

    public static void logSearch(String searchTerm) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", "search");
        event.put("searchTerm", searchTerm);
        send(MeridianAnalytics.EventType.SEARCH, event);
    }

    public static void logScreen(String screenName) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", "screen_view");
        event.put("screenName", screenName);
        send(MeridianAnalytics.EventType.SCREENVIEW, event);
    }

    /**
     * A map annotation (placemark, marker) was tapped.
     */
    public static void logAnnotationTapped(String name, String annotationId, String shapeId,
                                           List<String> geofenceIds, List<String> searchTerms, String triggerType) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", "annotation_tapped");
        Map<String, Object> annotation = new HashMap<>();
        annotation.put("name", name);
        annotation.put("id", annotationId);
        annotation.put("shapeId", shapeId);
        annotation.put("geofenceIds", geofenceIds != null ? new ArrayList<>(geofenceIds) : new ArrayList<String>());
        annotation.put("searchTerms", searchTerms != null ? new ArrayList<>(searchTerms) : new ArrayList<String>());
        annotation.put("triggerType", triggerType);
        event.put("annotation", annotation);
        send(MeridianAnalytics.EventType.MAPS, event);
    }

    public static void logLocationSharing(String eventName, String value) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", eventName);
        event.put("value", value);
        send(MeridianAnalytics.EventType.LOCATIONSHARING, event);
    }

    public static void logNotificationTapped(String type, String action, String value) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", "notification_tapped");
        Map<String, Object> notification = new HashMap<>();
        notification.put("type", type);
        notification.put("action", action);
        notification.put("value", value);
        event.put("notification", notification);
        send(MeridianAnalytics.EventType.ENGAGEMENT, event);
    }

    /**
     * A directions event; the four measures are passed on as they are given (times in ms, distances
     * in meters).
     */
    public static void logDirections(String action, String label, String fromPlacemarkId, String toPlacemarkId,
                                     float walkTime, float walkDist, float dist, float elevation,
                                     String fromMapId, String toMapId) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", action);
        event.put("label", label);
        Map<String, Object> from = new HashMap<>();
        from.put("placemarkId", fromPlacemarkId);
        from.put("mapId", fromMapId);
        Map<String, Object> to = new HashMap<>();
        to.put("placemarkId", toPlacemarkId);
        to.put("mapId", toMapId);
        event.put("from", from);
        event.put("to", to);
        event.put("walkTime", walkTime);
        event.put("walkDistance", walkDist);
        event.put("distance", dist);
        event.put("elevation", elevation);
        send(MeridianAnalytics.EventType.DIRECTIONS, event);
    }

    public static void logCampaign(String action, String label, String id, String name, String ntfId,
                                   String ntfTitle, long geofenceId, String mapId) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", action);
        event.put("label", label);
        Map<String, Object> campaign = new HashMap<>();
        campaign.put("id", id);
        campaign.put("name", name);
        event.put("campaign", campaign);
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", ntfId);
        notification.put("title", ntfTitle);
        event.put("notification", notification);
        event.put("geofenceId", geofenceId);
        event.put("mapId", mapId);
        send(MeridianAnalytics.EventType.CAMPAIGN, event);
    }

    private static void send(MeridianAnalytics.EventType type, Map<String, Object> event) {
        MeridianAnalytics.analyticsEvent(type.getCollectionName(), event, currentTimestamp());
    }
}

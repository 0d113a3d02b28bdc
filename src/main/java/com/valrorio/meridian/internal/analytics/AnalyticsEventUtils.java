/*
 * Turns each kind of app action into a Keen event. A log method fills a HashMap from name/value
 * pairs, with nested maps for sub-objects such as "annotation", "from" or "campaign". send then
 * passes that map to MeridianAnalytics.analyticsEvent, together with its EventType's collection
 * name and the current UTC time. Maps and lists the caller passes are copied shallowly before they
 * are handed on. Null lists become empty lists, while other null values are stored as null.
 */
package com.valrorio.meridian.internal.analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Builds each kind of analytics event and hands it to MeridianAnalytics for its Keen collection, stamped now. */
public final class AnalyticsEventUtils {

    private AnalyticsEventUtils() {
    }

    /** ISO-8601 UTC with milliseconds, e.g. "2026-01-01T12:00:00.000Z". */
    public static String currentTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // must not be shared between threads without locking.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC, local time would be printed under the literal 'Z'. For example, 12:00 UTC
        // seen in UTC+1 would be written "13:00:00.000Z".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static void logMap(Map<String, Object> mapInfo) {
        // A null map gives an empty "map" object rather than null; otherwise its entries go into a
        // new HashMap the caller no longer holds.
        send(MeridianAnalytics.EventType.MAPS, map("name", "map_view", "map", mapInfo != null ? new HashMap<>(mapInfo) : map()));
    }

    public static void logLifeCycle(String name, String value, String url) {
        Map<String, Object> event = map("name", name, "value", value);
        // Without a url the key is left out rather than stored as null.
        if (url != null) {
            event.put("url", url);
        }
        send(MeridianAnalytics.EventType.LIFECYCLE, event);
    }

    public static void logTabBarPressed(String context) {
        send(MeridianAnalytics.EventType.ENGAGEMENT, map("name", "tabbar_pressed", "value", context));
    }

    public static void logTilePressed(String context) {
        send(MeridianAnalytics.EventType.ENGAGEMENT, map("name", "tile_pressed", "value", context));
    }

    public static void logSearch(String searchTerm) {
        send(MeridianAnalytics.EventType.SEARCH, map("name", "search", "searchTerm", searchTerm));
    }

    public static void logScreen(String screenName) {
        send(MeridianAnalytics.EventType.SCREENVIEW, map("name", "screen_view", "screenName", screenName));
    }

    public static void logAnnotationTapped(String name, String annotationId, String shapeId,
                                           List<String> geofenceIds, List<String> searchTerms, String triggerType) {
        // Null geofence or search-term lists are sent as empty lists, through copy.
        send(MeridianAnalytics.EventType.MAPS, map("name", "annotation_tapped", "annotation", map("name", name,
                "id", annotationId, "shapeId", shapeId, "geofenceIds", copy(geofenceIds), "searchTerms", copy(searchTerms),
                "triggerType", triggerType)));
    }

    public static void logLocationSharing(String eventName, String value) {
        send(MeridianAnalytics.EventType.LOCATIONSHARING, map("name", eventName, "value", value));
    }

    public static void logNotificationTapped(String type, String action, String value) {
        send(MeridianAnalytics.EventType.ENGAGEMENT, map("name", "notification_tapped",
                "notification", map("type", type, "action", action, "value", value)));
    }

    /** Times in ms and distances in meters, passed on as given. */
    public static void logDirections(String action, String label, String fromPlacemarkId, String toPlacemarkId,
                                     float walkTime, float walkDist, float dist, float elevation,
                                     String fromMapId, String toMapId) {
        // The floats go in boxed as Float values, unscaled and unrounded.
        send(MeridianAnalytics.EventType.DIRECTIONS, map("name", action, "label", label,
                "from", map("placemarkId", fromPlacemarkId, "mapId", fromMapId),
                "to", map("placemarkId", toPlacemarkId, "mapId", toMapId),
                "walkTime", walkTime, "walkDistance", walkDist, "distance", dist, "elevation", elevation));
    }

    public static void logCampaign(String action, String label, String id, String name, String ntfId,
                                   String ntfTitle, long geofenceId, String mapId) {
        // geofenceId is boxed as a Long; the campaign and its notification each become a nested
        // map.
        send(MeridianAnalytics.EventType.CAMPAIGN, map("name", action, "label", label, "campaign", map("id", id, "name", name),
                "notification", map("id", ntfId, "title", ntfTitle), "geofenceId", geofenceId, "mapId", mapId));
    }

    /**
     * Reads the arguments as name, value, name, value, so map("name", "search", "searchTerm", "x")
     * gives {name=search, searchTerm=x}. A repeated name keeps its last value. An odd count ends
     * in ArrayIndexOutOfBoundsException, and a non-String name in ClassCastException. No arguments
     * give an empty map.
     */
    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private static List<String> copy(List<String> list) {
        // The queued event gets its own list, so later changes to the caller's list do not reach
        // it.
        return list != null ? new ArrayList<>(list) : new ArrayList<String>();
    }

    private static void send(MeridianAnalytics.EventType type, Map<String, Object> event) {
        // The timestamp is taken here, when the event is logged, not when the queue is later sent.
        MeridianAnalytics.analyticsEvent(type.getCollectionName(), event, currentTimestamp());
    }
}

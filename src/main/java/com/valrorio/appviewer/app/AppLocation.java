/*
 * Parses a location object into string fields and a list of MapInfo, one per entry of "maps", each
 * keyed by its map id plus this location's id. AppEntry reads the package-private website,
 * locationSharing, maps and defaultMapId fields directly for its own getters.
 */
package com.valrorio.appviewer.app;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The location an app opens: {"id","name","slug","login_url","website","location_sharing","maps"}. */
public class AppLocation {

    private String id;
    private String name;
    private String slug;
    private String loginUrl;
    String website;
    boolean locationSharing;
    /**
     * Filled only by fromJson, in array order. AppEntry exposes it read-only and falls back to its
     * first element when no default is set.
     */
    final List<MapInfo> maps = new ArrayList<>();
    /**
     * The id of the first map flagged "default", or null when no map is flagged.
     */
    String defaultMapId;

    /**
     * Missing or JSON-null string keys become null, and a missing "location_sharing" becomes
     * false. A missing "maps" array leaves the list empty, and a map entry that is not an object
     * or lacks "id" throws JSONException.
     */
    static AppLocation fromJson(JSONObject json) throws JSONException {
        AppLocation location = new AppLocation();
        location.id = AppEntry.optString(json, "id");
        location.name = AppEntry.optString(json, "name");
        location.slug = AppEntry.optString(json, "slug");
        location.loginUrl = AppEntry.optString(json, "login_url");
        location.website = AppEntry.optString(json, "website");
        location.locationSharing = json.optBoolean("location_sharing");
        JSONArray maps = json.optJSONArray("maps");
        for (int i = 0; maps != null && i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            String mapId = map.getString("id");
            // The id was read above, so each map key carries this location's id, which may be
            // null.
            location.maps.add(new MapInfo(EditorKey.forMap(mapId, location.id), AppEntry.optString(map, "name")));
            // The null check keeps the first flagged map: with maps a, b and c where b and c are
            // flagged, defaultMapId is b.
            if (location.defaultMapId == null && map.optBoolean("default")) {
                location.defaultMapId = mapId;
            }
        }
        return location;
    }

    /** Null while the location has no id. */
    public EditorKey getEditorKey() {
        // An empty id is treated like a missing one, so "" also gives null.
        return Strings.isNullOrEmpty(id) ? null : EditorKey.forApp(id);
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getLoginUrl() {
        return loginUrl;
    }
}

package com.valrorio.appviewer.app;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The location (Meridian app) an app entry opens: {"id","name","slug","latitude","longitude",
 * "login_url","website","location_sharing","maps":[{"id","name","default"}]}.
 */
public class AppLocation {

    private String id;
    private String name;
    private String slug;
    private Double latitude;
    private Double longitude;
    private String loginUrl;
    private String website;
    private boolean locationSharing;
    private final List<MapInfo> maps = new ArrayList<>();
    private String defaultMapId;

    public AppLocation() {
    }

    static AppLocation fromJson(JSONObject json) throws JSONException {
        AppLocation location = new AppLocation();
        location.id = AppEntry.optString(json, "id");
        location.name = AppEntry.optString(json, "name");
        location.slug = AppEntry.optString(json, "slug");
        if (!json.isNull("latitude")) {
            location.latitude = json.getDouble("latitude");
        }
        if (!json.isNull("longitude")) {
            location.longitude = json.getDouble("longitude");
        }
        location.loginUrl = AppEntry.optString(json, "login_url");
        location.website = AppEntry.optString(json, "website");
        location.locationSharing = json.optBoolean("location_sharing", false);

        JSONArray maps = json.optJSONArray("maps");
        if (maps != null) {
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                String mapId = map.getString("id");
                location.maps.add(new MapInfo(EditorKey.forMap(mapId, location.id), AppEntry.optString(map, "name")));
                if (location.defaultMapId == null && map.optBoolean("default", false)) {
                    location.defaultMapId = mapId;
                }
            }
        }
        return location;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("slug", slug);
        if (latitude != null) {
            json.put("latitude", latitude.doubleValue());
        }
        if (longitude != null) {
            json.put("longitude", longitude.doubleValue());
        }
        json.put("login_url", loginUrl);
        json.put("website", website);
        json.put("location_sharing", locationSharing);
        JSONArray mapArray = new JSONArray();
        for (MapInfo map : maps) {
            JSONObject mapJson = new JSONObject();
            mapJson.put("id", map.getKey().getId());
            mapJson.put("name", map.getName());
            mapJson.put("default", map.getKey().getId().equals(defaultMapId));
            mapArray.put(mapJson);
        }
        json.put("maps", mapArray);
        return json;
    }

    /**
     * The location's app key; null while the location has no id.
     */
    public EditorKey getEditorKey() {
        return Strings.isNullOrEmpty(id) ? null : EditorKey.forApp(id);
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    /**
     * Where users log in with a username and password.
     */
    public String getLoginUrl() {
        return loginUrl;
    }

    String getWebsite() {
        return website;
    }

    boolean isLocationSharingEnabled() {
        return locationSharing;
    }

    List<MapInfo> getMaps() {
        return maps;
    }

    /**
     * The map flagged as default, else the first map; null without maps.
     */
    MapInfo getDefaultMap() {
        for (MapInfo map : maps) {
            if (map.getKey().getId().equals(defaultMapId)) {
                return map;
            }
        }
        return maps.isEmpty() ? null : maps.get(0);
    }
}

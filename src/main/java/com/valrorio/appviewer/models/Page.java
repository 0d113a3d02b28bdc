package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page of a location: {"id","name","type","url"}; the URL is set for web pages.
 */
public class Page {

    /**
     * The order is part of the contract: a page type travels as its ordinal (e.g. in intent
     * extras).
     */
    public enum Type {
        DEFAULT,
        LIST,
        TABS,
        EVENT_LIST,
        WEBPAGE,
        SLIDESHOW
    }

    private String id;
    private String name;
    private Type type;
    private String url;

    private Page() {
    }

    /**
     * The id is required. A missing or unknown type gives DEFAULT, so a fetched page always has a
     * known type.
     */
    public static Page fromJson(JSONObject json) throws JSONException {
        Page page = new Page();
        page.id = json.getString("id");
        page.name = optString(json, "name");
        page.type = parseType(optString(json, "type"));
        page.url = optString(json, "url");
        return page;
    }

    private static Type parseType(String type) {
        if (type != null) {
            for (Type t : Type.values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return Type.DEFAULT;
    }

    /**
     * Null for a missing key or a JSON null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Page{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", url='" + url + '\'' +
                '}';
    }
}

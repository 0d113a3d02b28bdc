package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A content page of a location: {"id","name","type","url"}; the URL is set for web pages. */
public class Page {

    /** A page type travels as its ordinal, so the order must not change. */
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
    private Type type = Type.DEFAULT;
    private String url;

    /** The id is required; a missing or unknown type gives DEFAULT. */
    public static Page fromJson(JSONObject json) throws JSONException {
        Page page = new Page();
        page.id = json.getString("id");
        page.name = json.isNull("name") ? null : json.optString("name");
        page.url = json.isNull("url") ? null : json.optString("url");
        for (Type t : Type.values()) {
            if (t.name().equalsIgnoreCase(json.optString("type").trim())) {
                page.type = t;
            }
        }
        return page;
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
}

package com.valrorio.appviewer.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The featured part of an app: {"title"}.
 */
public class AppFeatured {

    private String title;

    public AppFeatured() {
    }

    static AppFeatured fromJson(JSONObject json) {
        AppFeatured featured = new AppFeatured();
        featured.title = AppEntry.optString(json, "title");
        return featured;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        return json;
    }

    public String getTitle() {
        return title;
    }
}

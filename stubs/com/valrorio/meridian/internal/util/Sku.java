// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.Sku: the features the app's
// SKU (its purchase) grants, read from the SKU JSON of the current app.
package com.valrorio.meridian.internal.util;

import org.json.JSONObject;

/** A feature is on only when the last processed SKU has {@code "key": true}; nothing before that. */
public final class Sku {

    private static final Sku shared = new Sku();

    private volatile boolean appMaker;
    private volatile boolean blueDot;
    private volatile boolean campaigns;
    private volatile boolean maps;

    private Sku() {}

    public static Sku getShared() {
        return shared;
    }

    public void processJSONObject(JSONObject sku) {
        appMaker = sku.optBoolean("app_maker");
        blueDot = sku.optBoolean("blue_dot");
        campaigns = sku.optBoolean("campaigns");
        maps = sku.optBoolean("maps");
    }

    public boolean appMakerEnabled() {
        return appMaker;
    }

    public boolean blueDotEnabled() {
        return blueDot;
    }

    public boolean campaignsEnabled() {
        return campaigns;
    }

    public boolean mapsEnabled() {
        return maps;
    }
}

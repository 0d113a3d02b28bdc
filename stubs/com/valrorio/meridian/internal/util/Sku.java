// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.Sku: the features the app's
// SKU (its purchase) grants, read from the SKU JSON of the current app.
package com.valrorio.meridian.internal.util;

import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONObject;

/**
 * A feature is on only when the last processed SKU grants it ({@code "key": true}); nothing is
 * granted before a SKU is processed, and a key missing from the SKU is not granted.
 */
public final class Sku {

    public static final String APP_MAKER = "app_maker";
    public static final String BLUE_DOT = "blue_dot";
    public static final String CAMPAIGNS = "campaigns";
    public static final String MAPS = "maps";

    private static final MeridianLogger LOG = MeridianLogger.forTag("Sku");
    private static final Sku shared = new Sku();

    private volatile boolean appMaker;
    private volatile boolean blueDot;
    private volatile boolean campaigns;
    private volatile boolean maps;

    private Sku() {}

    public static Sku getShared() {
        return shared;
    }

    /**
     * Replaces every grant with what this SKU says; a null SKU revokes them all.
     */
    public synchronized void processJSONObject(JSONObject sku) {
        if (sku == null) {
            appMaker = blueDot = campaigns = maps = false;
            LOG.d("No SKU: every feature off");
            return;
        }
        appMaker = sku.optBoolean(APP_MAKER, false);
        blueDot = sku.optBoolean(BLUE_DOT, false);
        campaigns = sku.optBoolean(CAMPAIGNS, false);
        maps = sku.optBoolean(MAPS, false);
        LOG.d("SKU applied: %s", this);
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

    @Override
    public String toString() {
        return "Sku{app_maker=" + appMaker + ", blue_dot=" + blueDot + ", campaigns=" + campaigns
                + ", maps=" + maps + '}';
    }
}

/*
 * Link describes a destination the main screen can open, such as home, a page, a web page, a
 * placemark, an event, the map, friends or the account screen. Links are built only through the
 * static factories, each of which fills just the fields its kind needs and leaves the rest null.
 * After creation only the fallback title can change. The fallback title fills in when the title is
 * empty. A login link carries a nested link to open afterwards, and serializing a link writes that
 * nested link with it.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.io.Serializable;
import java.util.ArrayList;

/** Something the main screen can open; a null app key means the current app. Serializable for intent extras. */
public class Link implements Serializable {

    /**
     * Links serialized with a different value fail to deserialize, so it must stay fixed while
     * stored or in-flight links exist.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Which screen the link opens; it also decides which of the other fields the factories fill.
     */
    public enum Kind {
        HOME,
        FEATUREDPAGE,
        SEARCH,
        ACCOUNT,
        PROFILE,
        FRIENDS,
        MAP,
        PAGE,
        PLACEMARK,
        EVENT,
        DIRECTIONS,
        DIRECTIONS_TO_TYPE,
        NEAREST_AMENITY_TYPE,
        SHOW_ON_MAP,
        SHOW_PLACEMARK_TYPE_ON_MAP,
        ASSETBEACON,
        BEACONTAG,
        BEACONTAG_LIST
    }

    /**
     * Set only on page links that carry a URL; forPage and webpage(Page) always choose HOSTED.
     */
    public enum Mode {
        HOSTED,
        BROWSER
    }

    /**
     * Final and set only by the constructor, so a link never changes the screen it targets.
     */
    private final Kind kind;
    private EditorKey appKey;
    private String id;
    private String title;
    /**
     * Read only by getTitle, when the title is null or empty; it is the one field settable after
     * creation.
     */
    private String fallbackTitle;
    private String name;
    private Page.Type pageType;
    private String url;
    private Mode mode;
    private EditorKey mapKey;
    private Placemark placemark;
    private String placemarkId;
    private String placemarkType;
    private ArrayList<String> placemarkTypes;
    private String markerId;
    private String category;
    private DirectionsDestination destination;
    private String inviteId;
    private String eventName;
    /**
     * Set only by afterLogin; every other factory leaves it null.
     */
    private Link redirectLink;

    /**
     * Private, so the factories are the only way to create a link and each kind gets a known set
     * of fields.
     */
    private Link(Kind kind) {
        this.kind = kind;
    }

    public static Link home() {
        return new Link(Kind.HOME);
    }

    public static Link search() {
        return new Link(Kind.SEARCH);
    }

    public static Link account() {
        return new Link(Kind.ACCOUNT);
    }

    /** The account screen, which opens redirectLink once the user is logged in. */
    public static Link afterLogin(Link redirectLink) {
        // Same kind as account(); a null redirect gives a link that behaves like account().
        Link link = new Link(Kind.ACCOUNT);
        link.redirectLink = redirectLink;
        return link;
    }

    /** The map screen on the current app's default map, if any. */
    public static Link map(String title) {
        Link link = new Link(Kind.MAP);
        link.title = title;
        // The current app is read when the link is created, so the map key is fixed then; with no
        // current app or no default map, mapKey stays null.
        AppEntry app = MeridianApplication.loadCurrentApp(false);
        MapInfo map = app != null ? app.getDefaultMap() : null;
        if (map != null) {
            link.mapKey = map.getKey();
        }
        return link;
    }

    public static Link friends(String inviteId) {
        Link link = new Link(Kind.FRIENDS);
        link.inviteId = inviteId;
        return link;
    }

    public static Link event(String id, String eventName) {
        Link link = new Link(Kind.EVENT);
        link.id = id;
        link.eventName = eventName;
        // The event name doubles as the title, so getTitle shows it without a fallback.
        link.title = eventName;
        return link;
    }

    /** A null type is learned by fetching the page when the link opens. */
    public static Link page(String id, Page.Type type, String title) {
        Link link = new Link(Kind.PAGE);
        link.id = id;
        link.pageType = type;
        link.title = title;
        return link;
    }

    /** A fetched page; a web page keeps its URL and opens hosted. */
    public static Link forPage(String id, Page.Type type, String name, Page page) {
        // Only name is set here, not title, so getTitle returns the fallback title unless one is
        // never set, in which case it returns null.
        Link link = new Link(Kind.PAGE);
        link.id = id;
        link.pageType = type;
        link.name = name;
        // For a null page or any type but WEBPAGE, url and mode stay null; e.g. forPage("p1",
        // LIST, "Menu", page) gives neither.
        if (page != null && type == Page.Type.WEBPAGE) {
            link.url = page.getUrl();
            link.mode = Mode.HOSTED;
        }
        return link;
    }

    public static Link webpage(String title, String url, Mode mode) {
        Link link = new Link(Kind.PAGE);
        link.pageType = Page.Type.WEBPAGE;
        link.title = title;
        link.url = url;
        link.mode = mode;
        return link;
    }

    public static Link webpage(Page page) {
        // The page must be non-null; its name becomes the title and its id is copied so the link
        // still identifies the page.
        Link link = webpage(page.getName(), page.getUrl(), Mode.HOSTED);
        link.id = page.getId();
        return link;
    }

    public static Link placemark(String title, String id) {
        Link link = new Link(Kind.PLACEMARK);
        link.title = title;
        link.id = id;
        return link;
    }

    public Kind getKind() {
        return kind;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public String getId() {
        return id;
    }

    /** The title, or the fallback title when it is empty. */
    public String getTitle() {
        // E.g. title "" with fallback "Lobby" gives "Lobby"; title null with no fallback gives
        // null.
        return Strings.isNullOrEmpty(title) ? fallbackTitle : title;
    }

    public void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    public String getName() {
        return name;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public String getUrl() {
        return url;
    }

    public Mode getMode() {
        return mode;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public String getPlacemarkId() {
        return placemarkId;
    }

    public String getPlacemarkType() {
        return placemarkType;
    }

    public ArrayList<String> getPlacemarkTypes() {
        return placemarkTypes;
    }

    public String getMarkerId() {
        return markerId;
    }

    public String getCategory() {
        return category;
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public String getInviteId() {
        return inviteId;
    }

    public String getEventName() {
        return eventName;
    }

    public Link getRedirectLink() {
        return redirectLink;
    }

    @Override
    public String toString() {
        // Uses getTitle, so the printed title is the fallback when the title is empty.
        return "Link{kind=" + kind + ", id='" + id + "', title='" + getTitle() + "', url='" + url + "'}";
    }
}

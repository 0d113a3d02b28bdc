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

/**
 * Something the main screen can open: a screen of the app (home, search, account, map, friends),
 * a page, a web page, a placemark or an event. A link belongs to an app (location); a null app key
 * means the current one. Links travel as intent extras, hence Serializable.
 */
public class Link implements Serializable {

    private static final long serialVersionUID = 1L;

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
     * How a web page opens: inside the app, or in the browser.
     */
    public enum Mode {
        HOSTED,
        BROWSER
    }

    private final Kind kind;
    private EditorKey appKey;
    private String id;
    private String title;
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
    private Link redirectLink;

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

    /**
     * The account screen, which opens the given link once the user is logged in.
     */
    public static Link afterLogin(Link redirectLink) {
        Link link = new Link(Kind.ACCOUNT);
        link.redirectLink = redirectLink;
        return link;
    }

    /**
     * The map screen on the current app's default map (no map when the current app has none).
     */
    public static Link map(String title) {
        Link link = new Link(Kind.MAP);
        link.title = title;
        AppEntry app = MeridianApplication.loadCurrentApp(false);
        MapInfo map = app != null ? app.getDefaultMap() : null;
        if (map != null) {
            link.mapKey = map.getKey();
        }
        return link;
    }

    /**
     * The friends screen; a non-empty invite id is the invitation to accept there.
     */
    public static Link friends(String inviteId) {
        Link link = new Link(Kind.FRIENDS);
        link.inviteId = inviteId;
        return link;
    }

    /**
     * An event by id; a non-empty name is also its title.
     */
    public static Link event(String id, String eventName) {
        Link link = new Link(Kind.EVENT);
        link.id = id;
        link.eventName = eventName;
        link.title = eventName;
        return link;
    }

    /**
     * A page by id. A null type means it is not known yet: opening the link fetches the page to
     * learn it.
     */
    public static Link page(String id, Page.Type type, String title) {
        Link link = new Link(Kind.PAGE);
        link.id = id;
        link.pageType = type;
        link.title = title;
        return link;
    }

    /**
     * A fetched page, named by its name. A web page keeps its URL and opens hosted in the app.
     */
    public static Link forPage(String id, Page.Type type, String name, Page page) {
        Link link = new Link(Kind.PAGE);
        link.id = id;
        link.pageType = type;
        link.name = name;
        if (page != null && type == Page.Type.WEBPAGE) {
            link.url = page.getUrl();
            link.mode = Mode.HOSTED;
        }
        return link;
    }

    /**
     * A web page at the URL, opened as the mode says.
     */
    public static Link webpage(String title, String url, Mode mode) {
        Link link = new Link(Kind.PAGE);
        link.pageType = Page.Type.WEBPAGE;
        link.title = title;
        link.url = url;
        link.mode = mode;
        return link;
    }

    /**
     * A web page at the fetched page's URL, titled with its name and opened hosted in the app.
     */
    public static Link webpage(Page page) {
        Link link = webpage(page.getName(), page.getUrl(), Mode.HOSTED);
        link.id = page.getId();
        return link;
    }

    /**
     * A placemark by id in the current app (its map is found when the link opens).
     */
    public static Link placemark(String title, String id) {
        Link link = new Link(Kind.PLACEMARK);
        link.title = title;
        link.id = id;
        return link;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * The app (location) the link belongs to; null means the current one.
     */
    public EditorKey getAppKey() {
        return appKey;
    }

    public String getId() {
        return id;
    }

    /**
     * The title, or the fallback title when the title is empty.
     */
    public String getTitle() {
        return Strings.isNullOrEmpty(title) ? fallbackTitle : title;
    }

    /**
     * The title to show when the link has no title of its own.
     */
    public void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for a page whose type is not known yet.
     */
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

    /**
     * The link to open after logging in; null when there is none.
     */
    public Link getRedirectLink() {
        return redirectLink;
    }

    @Override
    public String toString() {
        return "Link{" +
                "kind=" + kind +
                (appKey != null ? ", appKey=" + appKey.getId() : "") +
                (id != null ? ", id='" + id + '\'' : "") +
                (getTitle() != null ? ", title='" + getTitle() + '\'' : "") +
                (name != null ? ", name='" + name + '\'' : "") +
                (pageType != null ? ", pageType=" + pageType : "") +
                (url != null ? ", url='" + url + '\'' : "") +
                (mode != null ? ", mode=" + mode : "") +
                (mapKey != null ? ", mapKey=" + mapKey.getId() : "") +
                (inviteId != null ? ", inviteId='" + inviteId + '\'' : "") +
                (redirectLink != null ? ", redirectLink=" + redirectLink : "") +
                '}';
    }
}

package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

/**
 * Asks the main screen to open a link. The tapped view, when given, is where the reveal animation
 * starts; reload makes a web page link fetch its page again instead of using the URL it carries.
 */
public class OpenLinkEvent extends BaseEvent {

    private final Link link;
    private final View view;
    private final boolean reload;

    private OpenLinkEvent(Link link, View view, boolean reload) {
        this.link = link;
        this.view = view;
        this.reload = reload;
    }

    public static OpenLinkEvent of(Link link) {
        return new OpenLinkEvent(link, null, false);
    }

    public static OpenLinkEvent of(Link link, View view) {
        return new OpenLinkEvent(link, view, false);
    }

    public static OpenLinkEvent of(Link link, View view, boolean reload) {
        return new OpenLinkEvent(link, view, reload);
    }

    public Link getLink() {
        return link;
    }

    public View getView() {
        return view;
    }

    public boolean shouldReload() {
        return reload;
    }
}

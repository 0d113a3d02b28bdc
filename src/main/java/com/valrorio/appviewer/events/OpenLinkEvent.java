package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

/** Asks the main screen to open a link; a tapped view is where the reveal starts, and reload refetches a web page. */
public class OpenLinkEvent extends BaseEvent {

    private final Link link;
    private View view;
    private boolean reload;

    private OpenLinkEvent(Link link) {
        this.link = link;
    }

    public static OpenLinkEvent of(Link link) {
        return new OpenLinkEvent(link);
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

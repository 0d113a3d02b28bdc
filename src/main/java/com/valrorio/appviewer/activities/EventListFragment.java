package com.valrorio.appviewer.activities;

/**
 * A event-list page of the app, by its id.
 */
public class EventListFragment extends PageFragment {

    public static EventListFragment newInstance(String pageId) {
        return withPageId(new EventListFragment(), pageId);
    }
}

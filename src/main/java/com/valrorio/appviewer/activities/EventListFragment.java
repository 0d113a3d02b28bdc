package com.valrorio.appviewer.activities;

/**
 * The screen of a event-list page of the app, opened by its id.
 */
public class EventListFragment extends PageFragment {

    public static EventListFragment newInstance(String pageId) {
        return withPageId(new EventListFragment(), pageId);
    }
}

package com.valrorio.appviewer.activities;

/**
 * A list page of the app, by its id.
 */
public class ListPageFragment extends PageFragment {

    public static ListPageFragment newInstance(String pageId) {
        return withPageId(new ListPageFragment(), pageId);
    }
}

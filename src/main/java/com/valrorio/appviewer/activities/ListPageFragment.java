package com.valrorio.appviewer.activities;

/**
 * The screen of a list page of the app, opened by its id.
 */
public class ListPageFragment extends PageFragment {

    public static ListPageFragment newInstance(String pageId) {
        return withPageId(new ListPageFragment(), pageId);
    }
}

package com.valrorio.appviewer.activities;

/**
 * The screen of a tabbed page of the app, opened by its id.
 */
public class TabsPageFragment extends PageFragment {

    public static TabsPageFragment newInstance(String pageId) {
        return withPageId(new TabsPageFragment(), pageId);
    }
}

package com.valrorio.appviewer.activities;

/**
 * A tabbed page of the app, by its id.
 */
public class TabsPageFragment extends PageFragment {

    public static TabsPageFragment newInstance(String pageId) {
        return withPageId(new TabsPageFragment(), pageId);
    }
}

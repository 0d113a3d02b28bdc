package com.valrorio.appviewer.activities;

/**
 * A slideshow page of the app, by its id.
 */
public class SlideshowFragment extends PageFragment {

    public static SlideshowFragment newInstance(String pageId) {
        return withPageId(new SlideshowFragment(), pageId);
    }
}

package com.valrorio.appviewer.activities;

/**
 * The screen of a slideshow page of the app, opened by its id.
 */
public class SlideshowFragment extends PageFragment {

    public static SlideshowFragment newInstance(String pageId) {
        return withPageId(new SlideshowFragment(), pageId);
    }
}

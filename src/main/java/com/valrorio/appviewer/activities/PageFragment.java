/*
 * Shows a content page by its id. withPageId is the one place PAGE_ID is set, and the list page
 * subclasses' factories share it, so they all get the same Bundle shape. The permission-result
 * handler only logs whether the first permission was granted.
 */
package com.valrorio.appviewer.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A content page of the app, by its id; the other page kinds share this screen.
 */
public class PageFragment extends BaseFragment {

    /**
     * The request code MainActivity routes to pages and placemark sheets.
     */
    static final int PERMISSION_REQUEST = 202;

    public static PageFragment newInstance(String pageId) {
        return withPageId(new PageFragment(), pageId);
    }

    /**
     * Generic, so a subclass factory gets its own type back without a cast. It replaces any
     * arguments already set on the fragment.
     */
    static <T extends PageFragment> T withPageId(T fragment, String pageId) {
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return column(inflater.getContext(), requireArguments().getString("PAGE_ID"));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        logger.info("Permission %d for page %s %s", requestCode, requireArguments().getString("PAGE_ID"),
                granted ? "granted" : "denied");
    }
}

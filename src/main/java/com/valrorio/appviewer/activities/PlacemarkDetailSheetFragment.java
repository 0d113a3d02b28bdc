/*
 * Shows a placemark detail sheet as its title over its detail key, both strings stored by
 * newInstance.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The bottom sheet of a placemark's detail: its title and the detail's key.
 */
public class PlacemarkDetailSheetFragment extends BaseFragment {

    public static PlacemarkDetailSheetFragment newInstance(String title, String key) {
        PlacemarkDetailSheetFragment fragment = new PlacemarkDetailSheetFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DETAIL_KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no title, the detail key takes the larger first line.
        return column(inflater.getContext(), requireArguments().getString("TITLE"), requireArguments().getString("DETAIL_KEY"));
    }
}

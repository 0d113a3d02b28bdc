/*
 * Shows one beacon tag as a column: the name from the arguments as the larger title line and the
 * id beneath it.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One beacon tag, shown by its name and id.
 */
public class BeaconTagFragment extends BaseFragment {

    public static BeaconTagFragment newInstance(String name, String id) {
        BeaconTagFragment fragment = new BeaconTagFragment();
        Bundle args = new Bundle();
        args.putString("NAME", name);
        args.putString("ID", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addLines skips a null or empty name, and the id then takes the larger first line.
        return column(inflater.getContext(), requireArguments().getString("NAME"), requireArguments().getString("ID"));
    }
}

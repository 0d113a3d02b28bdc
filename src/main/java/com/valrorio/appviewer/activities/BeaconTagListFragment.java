package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.campus.R;

/**
 * The beacon tags screen; the tags open through their own links.
 */
public class BeaconTagListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return column(inflater.getContext(), getString(R.string.beacon_tags_title));
    }
}

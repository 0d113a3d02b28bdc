package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

/**
 * One beacon tag, shown by its name and id.
 */
public class BeaconTagFragment extends BaseFragment {

    static final String ARG_NAME = "NAME";
    static final String ARG_ID = "ID";

    public static BeaconTagFragment newInstance(String name, String id) {
        BeaconTagFragment fragment = new BeaconTagFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        Bundle args = getArguments();
        if (args != null) {
            if (!Strings.isNullOrEmpty(args.getString(ARG_NAME))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_NAME), 20f));
            }
            if (!Strings.isNullOrEmpty(args.getString(ARG_ID))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_ID), 14f));
            }
        }
        return layout;
    }
}

package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.campus.R;

/**
 * The beacon tags screen. Its link carries no tags and the app keeps none, so it shows its heading;
 * the tags themselves open through their own links (BeaconTagFragment).
 */
public class BeaconTagListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        layout.addView(BaseActivity.text(context, getString(R.string.beacon_tags_title), 20f));
        return layout;
    }
}

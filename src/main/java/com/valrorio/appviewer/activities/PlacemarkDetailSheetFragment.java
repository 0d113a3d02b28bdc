package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

/**
 * The bottom sheet of a placemark's detail: its title and the detail's key.
 */
public class PlacemarkDetailSheetFragment extends BaseFragment {

    static final String ARG_TITLE = "TITLE";
    static final String ARG_KEY = "DETAIL_KEY";

    public static PlacemarkDetailSheetFragment newInstance(String title, String key) {
        PlacemarkDetailSheetFragment fragment = new PlacemarkDetailSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        Bundle args = getArguments();
        if (args != null) {
            if (!Strings.isNullOrEmpty(args.getString(ARG_TITLE))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_TITLE), 20f));
            }
            if (!Strings.isNullOrEmpty(args.getString(ARG_KEY))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_KEY), 14f));
            }
        }
        return layout;
    }
}

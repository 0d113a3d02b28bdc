package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

/**
 * One event of the app, opened by its id, with its title when the link carried one.
 */
public class EventFragment extends BaseFragment {

    static final String ARG_EVENT_ID = "EVENT_ID";
    static final String ARG_TITLE = "TITLE";

    public static EventFragment newInstance(String eventId) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventFragment newInstanceWithTitle(String eventId, String title) {
        EventFragment fragment = newInstance(eventId);
        fragment.getArguments().putString(ARG_TITLE, title);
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
            if (!Strings.isNullOrEmpty(args.getString(ARG_EVENT_ID))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_EVENT_ID), 14f));
            }
        }
        return layout;
    }
}

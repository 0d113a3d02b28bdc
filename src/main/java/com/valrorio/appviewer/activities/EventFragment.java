/*
 * Shows one event as a column with its title over its id, both read from the arguments that
 * newInstanceWithTitle writes. newInstance is the same call with no title.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One event of the app, by its id, with its title when the link carried one.
 */
public class EventFragment extends BaseFragment {

    public static EventFragment newInstance(String eventId) {
        return newInstanceWithTitle(eventId, null);
    }

    public static EventFragment newInstanceWithTitle(String eventId, String title) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putString("EVENT_ID", eventId);
        // A null title is stored as it is. addLines later skips it, so the event id moves up to
        // the larger first line.
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return column(inflater.getContext(), requireArguments().getString("TITLE"), requireArguments().getString("EVENT_ID"));
    }
}

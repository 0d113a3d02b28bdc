package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;

/**
 * A bottom sheet listing entries of one type (e.g. a placemark's amenities), under a title and an
 * optional text.
 */
public class ListSheetFragment extends BaseFragment {

    static final String ARG_TITLE = "TITLE";
    static final String ARG_ENTRIES = "ENTRIES";
    static final String ARG_ENTRY_TYPE = "ENTRY_TYPE";
    static final String ARG_TEXT = "TEXT";

    public static ListSheetFragment newInstance(String title, ArrayList<String> entries, String entryType, String text) {
        ListSheetFragment fragment = new ListSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArrayList(ARG_ENTRIES, entries);
        args.putString(ARG_ENTRY_TYPE, entryType);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        Bundle args = getArguments();
        if (args == null) {
            return layout;
        }
        if (!Strings.isNullOrEmpty(args.getString(ARG_TITLE))) {
            layout.addView(BaseActivity.text(context, args.getString(ARG_TITLE), 20f));
        }
        if (!Strings.isNullOrEmpty(args.getString(ARG_ENTRY_TYPE))) {
            layout.addView(BaseActivity.text(context, args.getString(ARG_ENTRY_TYPE), 14f));
        }
        if (!Strings.isNullOrEmpty(args.getString(ARG_TEXT))) {
            layout.addView(BaseActivity.text(context, args.getString(ARG_TEXT), 16f));
        }
        ArrayList<String> entries = args.getStringArrayList(ARG_ENTRIES);
        if (entries != null) {
            for (String entry : entries) {
                layout.addView(BaseActivity.text(context, entry, 16f));
            }
        }
        return layout;
    }
}

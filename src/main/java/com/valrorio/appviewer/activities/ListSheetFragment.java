/*
 * Shows a sheet column with a title, the entry type and an optional text, followed by each entry
 * on its own line, all taken from the arguments newInstance stores.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A bottom sheet listing entries of one type under a title and an optional text.
 */
public class ListSheetFragment extends BaseFragment {

    public static ListSheetFragment newInstance(String title, ArrayList<String> entries, String entryType, String text) {
        ListSheetFragment fragment = new ListSheetFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putStringArrayList("ENTRIES", entries);
        args.putString("ENTRY_TYPE", entryType);
        args.putString("TEXT", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = column(inflater.getContext(), args.getString("TITLE"),
                args.getString("ENTRY_TYPE"), args.getString("TEXT"));
        // A null list adds nothing. The entries go in as objects, and addLines drops any that are
        // null or empty. The first line drawn gets the larger size: the title, or the entry type
        // when the title is missing.
        if (args.getStringArrayList("ENTRIES") != null) {
            addLines(layout, args.getStringArrayList("ENTRIES").toArray());
        }
        return layout;
    }
}

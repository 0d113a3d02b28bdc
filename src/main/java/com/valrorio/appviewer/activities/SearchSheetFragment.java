/*
 * A bottom sheet fragment whose view is a column of the title and query that newInstance stored in
 * its arguments.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.meridian.editor.EditorKey;

/**
 * The bottom sheet of a search in one app: its title and query.
 */
public class SearchSheetFragment extends BaseFragment {

    /**
     * All three values go into the arguments bundle rather than fields, so they survive recreation
     * of the fragment.
     */
    public static SearchSheetFragment newInstance(String title, String query, EditorKey appKey) {
        SearchSheetFragment fragment = new SearchSheetFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("QUERY", query);
        args.putSerializable("APP_KEY", appKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set, so instances
        // must come from newInstance; a null title or query is passed on as null.
        return column(inflater.getContext(), requireArguments().getString("TITLE"), requireArguments().getString("QUERY"));
    }
}

/*
 * A bottom sheet fragment that shows the title and text given to newInstance, kept in its
 * arguments bundle and read back in onCreateView.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bottom sheet with a title and a text.
 */
public class TextSheetFragment extends BaseFragment {

    /**
     * Keeping both strings in the arguments rather than in fields lets them survive recreation of
     * the fragment.
     */
    public static TextSheetFragment newInstance(String title, String text) {
        TextSheetFragment fragment = new TextSheetFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TEXT", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance; a missing key yields a null string.
        return column(inflater.getContext(), requireArguments().getString("TITLE"), requireArguments().getString("TEXT"));
    }
}

package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

/**
 * A bottom sheet with a title and a text.
 */
public class TextSheetFragment extends BaseFragment {

    static final String ARG_TITLE = "TITLE";
    static final String ARG_TEXT = "TEXT";

    public static TextSheetFragment newInstance(String title, String text) {
        TextSheetFragment fragment = new TextSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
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
            if (!Strings.isNullOrEmpty(args.getString(ARG_TEXT))) {
                layout.addView(BaseActivity.text(context, args.getString(ARG_TEXT), 16f));
            }
        }
        return layout;
    }
}

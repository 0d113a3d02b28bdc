/*
 * Shows a search screen scoped to a map key from its arguments, with a label that mirrors the
 * query. onCreateView builds the column and creates queryView. EventBus calls onSearchEvent on the
 * main thread for each SearchEvent, and that method rewrites the label. onSearchEvent relies on
 * onCreateView having already set queryView.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The search screen: the map it is scoped to and the query typed in the toolbar (SearchEvent).
 */
public class SearchFragment extends BaseFragment {

    /**
     * Created in onCreateView and rewritten by every SearchEvent delivered to onSearchEvent.
     */
    private TextView queryView;

    public static SearchFragment newInstance(EditorKey mapKey) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("MAP_KEY", mapKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map key is read back from the arguments, or is null when the fragment has no
        // arguments.
        LinearLayout layout = column(inflater.getContext(), getArguments() != null ? getArguments().getSerializable("MAP_KEY") : null);
        queryView = new TextView(inflater.getContext());
        queryView.setText(R.string.search_hint);
        layout.addView(queryView);
        return layout;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        // TextUtils.isEmpty is true for both null and "", so a cleared query brings back the hint:
        // "cafe" shows "cafe", while "" shows the hint text.
        queryView.setText(TextUtils.isEmpty(event.getQuery()) ? getString(R.string.search_hint) : event.getQuery());
    }
}

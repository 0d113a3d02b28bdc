package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The search screen. It shows the query typed in the toolbar's search view (posted as SearchEvent
 * by MainActivity) and, when opened from a map, the map the search is scoped to.
 */
public class SearchFragment extends BaseFragment {

    static final String ARG_MAP_KEY = "MAP_KEY";
    private static final String STATE_QUERY = "QUERY";

    private String query;
    private TextView queryView;

    /**
     * The search scoped to the given map.
     */
    public static SearchFragment newInstance(EditorKey mapKey) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAP_KEY, mapKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(STATE_QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        EditorKey mapKey = getArguments() != null ? (EditorKey) getArguments().getSerializable(ARG_MAP_KEY) : null;
        if (mapKey != null) {
            layout.addView(BaseActivity.text(context, MapFragment.mapName(mapKey), 14f));
        }
        queryView = BaseActivity.text(context, "", 20f);
        layout.addView(queryView);
        showQuery();
        return layout;
    }

    @Override
    public void onDestroyView() {
        queryView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, query);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        query = event.getQuery();
        showQuery();
    }

    private void showQuery() {
        if (queryView == null) {
            return;
        }
        if (Strings.isNullOrEmpty(query)) {
            queryView.setText(R.string.search_hint);
        } else {
            queryView.setText(query);
        }
    }
}

package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The bottom sheet of a search in one app: its title and query, and the placemarks recorded for
 * the app (see PlacemarkSheetFragment) whose name contains the query. Tapping one opens its sheet.
 */
public class SearchSheetFragment extends BaseFragment {

    static final String ARG_TITLE = "TITLE";
    static final String ARG_QUERY = "QUERY";
    static final String ARG_APP_KEY = "APP_KEY";

    public static SearchSheetFragment newInstance(String title, String query, EditorKey appKey) {
        SearchSheetFragment fragment = new SearchSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_QUERY, query);
        args.putSerializable(ARG_APP_KEY, appKey);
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
        String title = args.getString(ARG_TITLE);
        String query = args.getString(ARG_QUERY);
        if (!Strings.isNullOrEmpty(title)) {
            layout.addView(BaseActivity.text(context, title, 20f));
        }
        if (!Strings.isNullOrEmpty(query)) {
            layout.addView(BaseActivity.text(context, query, 16f));
        }
        for (final Placemark placemark : findPlacemarks((EditorKey) args.getSerializable(ARG_APP_KEY), query)) {
            layout.addView(BaseActivity.button(context, placemark.getName(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BottomSheetEvent.forPlacemark(placemark.getName(), placemark).post();
                }
            }));
        }
        return layout;
    }

    /**
     * The app's recorded placemarks whose name contains the query (ignoring case), in the order
     * they were recorded.
     */
    private static List<Placemark> findPlacemarks(EditorKey appKey, String query) {
        List<Placemark> found = new ArrayList<>();
        if (appKey == null || Strings.isNullOrEmpty(query)) {
            return found;
        }
        HashMap<String, MeridianApplication.PlacemarkHolder> placemarks = MeridianApplication.getPlacemarkMap(appKey.getId());
        if (placemarks == null) {
            return found;
        }
        List<MeridianApplication.PlacemarkHolder> holders = new ArrayList<>(placemarks.values());
        Collections.sort(holders, new Comparator<MeridianApplication.PlacemarkHolder>() {
            @Override
            public int compare(MeridianApplication.PlacemarkHolder a, MeridianApplication.PlacemarkHolder b) {
                return Integer.compare(a.index, b.index);
            }
        });
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (MeridianApplication.PlacemarkHolder holder : holders) {
            Placemark placemark = holder.getPlacemark();
            if (placemark != null && placemark.getName() != null
                    && placemark.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(placemark);
            }
        }
        return found;
    }
}

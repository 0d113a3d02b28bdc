package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.ChangeMapEvent;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.util.ArrayList;

/**
 * The map screen. It keeps what it is asked to show in its arguments: the editor key it was opened
 * on (an app, map or placemark key), the placemark types, marker or placemark to show, the list
 * mode and a directions destination, and it shows them. The map itself is the SDK's renderer,
 * which this app does not rebuild.
 */
public class MapFragment extends BaseFragment {

    static final String ARG_KEY = "EDITOR_KEY";
    static final String ARG_PLACEMARK_TYPE = "PLACEMARK_TYPE";
    static final String ARG_PLACEMARK_TYPES = "PLACEMARK_TYPES";
    static final String ARG_TITLE = "TITLE";
    static final String ARG_USE_LIST = "USE_LIST";
    static final String ARG_MARKER_ID = "MARKER_ID";
    static final String ARG_PLACEMARK_ID = "PLACEMARK_ID";
    static final String ARG_DESTINATION = "DESTINATION";

    private LinearLayout content;

    private static MapFragment withKey(EditorKey key) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The map with the given map key.
     */
    public static MapFragment newInstance(EditorKey mapKey) {
        return withKey(mapKey);
    }

    /**
     * The map showing the placemarks of one type (e.g. the nearest amenity of that type), as a
     * list when useList is set.
     */
    public static MapFragment newInstance(EditorKey mapKey, String placemarkType, String title, boolean useList) {
        MapFragment fragment = withKey(mapKey);
        Bundle args = fragment.getArguments();
        args.putString(ARG_PLACEMARK_TYPE, placemarkType);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_USE_LIST, useList);
        return fragment;
    }

    /**
     * The map showing the placemarks of several types, as a list when useList is set.
     */
    public static MapFragment newInstance(EditorKey mapKey, ArrayList<String> placemarkTypes, boolean useList) {
        MapFragment fragment = withKey(mapKey);
        Bundle args = fragment.getArguments();
        args.putStringArrayList(ARG_PLACEMARK_TYPES, placemarkTypes);
        args.putBoolean(ARG_USE_LIST, useList);
        return fragment;
    }

    /**
     * The map of an app with directions to the destination.
     */
    public static MapFragment newInstance(EditorKey appKey, DirectionsDestination destination) {
        MapFragment fragment = withKey(appKey);
        fragment.getArguments().putSerializable(ARG_DESTINATION, destination);
        return fragment;
    }

    /**
     * The map showing one marker, with directions to the destination when one is given.
     */
    public static MapFragment newInstance(EditorKey mapKey, String markerId, DirectionsDestination destination) {
        MapFragment fragment = withKey(mapKey);
        Bundle args = fragment.getArguments();
        args.putString(ARG_MARKER_ID, markerId);
        args.putSerializable(ARG_DESTINATION, destination);
        return fragment;
    }

    /**
     * The map showing one placemark, with directions to the destination when one is given.
     */
    public static MapFragment newDirectionsInstance(EditorKey mapKey, String placemarkId, DirectionsDestination destination) {
        MapFragment fragment = withKey(mapKey);
        Bundle args = fragment.getArguments();
        args.putString(ARG_PLACEMARK_ID, placemarkId);
        args.putSerializable(ARG_DESTINATION, destination);
        return fragment;
    }

    /**
     * The map of the placemark with the given key, showing that placemark.
     */
    public static MapFragment newDirectionsInstance(EditorKey placemarkKey) {
        MapFragment fragment = withKey(placemarkKey);
        fragment.getArguments().putString(ARG_PLACEMARK_ID, placemarkKey != null ? placemarkKey.getId() : null);
        return fragment;
    }

    /**
     * Routes to the destination: it is kept with the screen's arguments and shown.
     */
    public void startDirections(DirectionsDestination destination) {
        arguments().putSerializable(ARG_DESTINATION, destination);
        render();
    }

    /**
     * The map the screen shows: the key itself for a map key, the parent of a placemark key, and
     * none for an app key (its default map is the renderer's choice).
     */
    private EditorKey getMapKey() {
        EditorKey key = getArguments() != null ? (EditorKey) getArguments().getSerializable(ARG_KEY) : null;
        if (key == null || key.getParent() == null) {
            return null;
        }
        return key.getParent().getParent() == null ? key : key.getParent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = BaseActivity.column(inflater.getContext());
        render();
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map shown becomes the current map, which the maps tab and search reopen.
        EditorKey mapKey = getMapKey();
        if (mapKey != null) {
            ChangeMapEvent.forMap(mapKey).post();
        }
    }

    @Override
    public void onDestroyView() {
        content = null;
        super.onDestroyView();
    }

    private void render() {
        Context context = getContext();
        Bundle args = getArguments();
        if (content == null || context == null || args == null) {
            return;
        }
        content.removeAllViews();

        EditorKey mapKey = getMapKey();
        if (mapKey != null) {
            content.addView(BaseActivity.text(context, mapName(mapKey), 20f));
        }
        String title = args.getString(ARG_TITLE);
        if (!Strings.isNullOrEmpty(title)) {
            content.addView(BaseActivity.text(context, title, 18f));
        }
        String placemarkType = args.getString(ARG_PLACEMARK_TYPE);
        if (!Strings.isNullOrEmpty(placemarkType)) {
            content.addView(BaseActivity.text(context, placemarkType, 16f));
        }
        ArrayList<String> placemarkTypes = args.getStringArrayList(ARG_PLACEMARK_TYPES);
        if (placemarkTypes != null && !placemarkTypes.isEmpty()) {
            content.addView(BaseActivity.text(context, TextUtils.join(", ", placemarkTypes), 16f));
        }
        String placemarkId = args.getString(ARG_PLACEMARK_ID);
        if (!Strings.isNullOrEmpty(placemarkId)) {
            content.addView(BaseActivity.text(context, placemarkId, 16f));
        }
        String markerId = args.getString(ARG_MARKER_ID);
        if (!Strings.isNullOrEmpty(markerId)) {
            content.addView(BaseActivity.text(context, markerId, 16f));
        }
        if (args.getSerializable(ARG_DESTINATION) != null) {
            content.addView(BaseActivity.text(context, getString(R.string.map_directions), 16f));
        }
    }

    /**
     * The map's name from the current app's maps, or its id when the app does not list it.
     */
    static String mapName(EditorKey mapKey) {
        AppEntry app = MeridianApplication.loadCurrentApp(false);
        if (app != null && app.getMaps() != null) {
            for (MapInfo map : app.getMaps()) {
                if (map.getKey() != null && mapKey.getId().equals(map.getKey().getId())
                        && !Strings.isNullOrEmpty(map.getName())) {
                    return map.getName();
                }
            }
        }
        return mapKey.getId();
    }
}

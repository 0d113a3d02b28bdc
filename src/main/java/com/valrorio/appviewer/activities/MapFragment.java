/*
 * Describes the map screen through its arguments Bundle. Each factory starts from withKey and adds
 * keys for a placemark type and title, a list of types, a destination, a marker id or a placemark
 * id. show turns whichever keys are present into text lines, and startDirections adds a
 * destination later and redraws the same view. On resume the fragment posts a ChangeMapEvent for
 * the map it shows.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.events.ChangeMapEvent;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.util.ArrayList;

/**
 * The map screen: it shows what its arguments ask for (key, placemark types, marker, placemark,
 * directions); the map itself is the SDK's renderer.
 */
public class MapFragment extends BaseFragment {

    /**
     * Every factory passes through here, so the arguments Bundle exists whenever the other
     * factories call getArguments to add to it.
     */
    private static MapFragment withKey(EditorKey key) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable("EDITOR_KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    public static MapFragment newInstance(EditorKey mapKey) {
        return withKey(mapKey);
    }

    public static MapFragment newInstance(EditorKey mapKey, String placemarkType, String title, boolean useList) {
        MapFragment fragment = withKey(mapKey);
        fragment.getArguments().putString("PLACEMARK_TYPE", placemarkType);
        fragment.getArguments().putString("TITLE", title);
        fragment.getArguments().putBoolean("USE_LIST", useList);
        return fragment;
    }

    public static MapFragment newInstance(EditorKey mapKey, ArrayList<String> placemarkTypes, boolean useList) {
        MapFragment fragment = withKey(mapKey);
        fragment.getArguments().putStringArrayList("PLACEMARK_TYPES", placemarkTypes);
        fragment.getArguments().putBoolean("USE_LIST", useList);
        return fragment;
    }

    public static MapFragment newInstance(EditorKey appKey, DirectionsDestination destination) {
        MapFragment fragment = withKey(appKey);
        fragment.getArguments().putSerializable("DESTINATION", destination);
        return fragment;
    }

    public static MapFragment newInstance(EditorKey mapKey, String markerId, DirectionsDestination destination) {
        MapFragment fragment = newInstance(mapKey, destination);
        fragment.getArguments().putString("MARKER_ID", markerId);
        return fragment;
    }

    public static MapFragment newDirectionsInstance(EditorKey mapKey, String placemarkId, DirectionsDestination destination) {
        MapFragment fragment = newInstance(mapKey, destination);
        fragment.getArguments().putString("PLACEMARK_ID", placemarkId);
        return fragment;
    }

    public static MapFragment newDirectionsInstance(EditorKey placemarkKey) {
        // The placemark key serves both as the map key and, through its id, as the placemark id,
        // with no destination yet.
        return newDirectionsInstance(placemarkKey, placemarkKey.getId(), null);
    }

    public void startDirections(DirectionsDestination destination) {
        // Written into the arguments, so the destination stays there for the next onCreateView as
        // well. With no view yet, nothing is redrawn now.
        getArguments().putSerializable("DESTINATION", destination);
        if (getView() != null) {
            ((LinearLayout) getView()).removeAllViews();
            show((LinearLayout) getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = column(inflater.getContext());
        show(layout);
        return layout;
    }

    private void show(LinearLayout layout) {
        Bundle args = requireArguments();
        ArrayList<String> types = args.getStringArrayList("PLACEMARK_TYPES");
        // Line order is: key, title, placemark type, the joined types, placemark id, marker id,
        // then the directions label when a destination is set. Missing values are skipped. For
        // example, types [a, b] give the single line "a, b".
        addLines(layout, args.getSerializable("EDITOR_KEY"), args.getString("TITLE"),
                args.getString("PLACEMARK_TYPE"), types != null ? TextUtils.join(", ", types) : null,
                args.getString("PLACEMARK_ID"), args.getString("MARKER_ID"),
                args.getSerializable("DESTINATION") != null ? getString(R.string.map_directions) : null);
    }

    /**
     * The map shown becomes the current map: the key itself, or a placemark key's map.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A key with no parent posts nothing. For a map key whose parent is an app with no parent,
        // the key itself is posted. For a placemark key under a map that sits under an app, the
        // map is posted.
        EditorKey key = (EditorKey) requireArguments().getSerializable("EDITOR_KEY");
        if (key != null && key.getParent() != null) {
            ChangeMapEvent.forMap(key.getParent().getParent() == null ? key : key.getParent()).post();
        }
    }
}

package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.util.HashMap;

/**
 * The bottom sheet of one placemark: its title and name, and directions to it on the map shown.
 * Directions need the location permission; it is asked for with request 202, whose result
 * MainActivity hands back to this sheet.
 *
 * Every placemark shown is recorded in MeridianApplication's placemark map registry, under the id
 * of its app's editor key and then its own id, so a later link that names the placemark by id
 * alone can be resolved with findPlacemarkKey.
 */
public class PlacemarkSheetFragment extends BaseFragment {

    static final String ARG_TITLE = "TITLE";
    static final String ARG_PLACEMARK = "PLACEMARK";
    private static final String STATE_DIRECTIONS_PENDING = "DIRECTIONS_PENDING";

    private boolean directionsPending;

    public static PlacemarkSheetFragment newInstance(String title, Placemark placemark) {
        PlacemarkSheetFragment fragment = new PlacemarkSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_PLACEMARK, placemark);
        fragment.setArguments(args);
        registerPlacemark(placemark);
        return fragment;
    }

    /**
     * The key of the placemark with the given id among the placemarks recorded for the app, or
     * null when none is recorded.
     */
    public static EditorKey findPlacemarkKey(EditorKey appKey, String placemarkId) {
        if (appKey == null || Strings.isNullOrEmpty(placemarkId)) {
            return null;
        }
        HashMap<String, MeridianApplication.PlacemarkHolder> placemarks = MeridianApplication.getPlacemarkMap(appKey.getId());
        if (placemarks == null) {
            return null;
        }
        MeridianApplication.PlacemarkHolder holder = placemarks.get(placemarkId);
        if (holder == null || holder.getPlacemark() == null) {
            return null;
        }
        return holder.getPlacemark().getKey();
    }

    /**
     * Records the placemark under its app (the parent of its map key); the index is its position in
     * the order placemarks were first recorded.
     */
    static void registerPlacemark(Placemark placemark) {
        if (placemark == null || placemark.getKey() == null || placemark.getKey().getParent() == null
                || placemark.getKey().getParent().getParent() == null) {
            return;
        }
        String appId = placemark.getKey().getParent().getParent().getId();
        HashMap<String, MeridianApplication.PlacemarkHolder> placemarks = MeridianApplication.getPlacemarkMap(appId);
        if (placemarks == null) {
            placemarks = new HashMap<>();
            MeridianApplication.putPlacemarkMap(appId, placemarks);
        }
        String placemarkId = placemark.getKey().getId();
        if (!placemarks.containsKey(placemarkId)) {
            placemarks.put(placemarkId, new MeridianApplication.PlacemarkHolder(placemark, placemarks.size()));
        }
    }

    private Placemark getPlacemark() {
        return getArguments() != null ? (Placemark) getArguments().getSerializable(ARG_PLACEMARK) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet recreated after the process was gone records its placemark again.
        registerPlacemark(getPlacemark());
        if (savedInstanceState != null) {
            directionsPending = savedInstanceState.getBoolean(STATE_DIRECTIONS_PENDING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : null;
        Placemark placemark = getPlacemark();
        if (!Strings.isNullOrEmpty(title)) {
            layout.addView(BaseActivity.text(context, title, 20f));
        }
        if (placemark != null) {
            if (!Strings.isNullOrEmpty(placemark.getName()) && !placemark.getName().equals(title)) {
                layout.addView(BaseActivity.text(context, placemark.getName(), 16f));
            }
            layout.addView(BaseActivity.button(context, getString(R.string.map_directions), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDirections();
                }
            }));
        }
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DIRECTIONS_PENDING, directionsPending);
    }

    private void requestDirections() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startDirections();
        } else {
            // Asked through the activity, so the result comes back through MainActivity's routing.
            directionsPending = true;
            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PageFragment.PERMISSION_REQUEST);
        }
    }

    /**
     * MainActivity hands request 202's result to the sheets: when the location permission was
     * granted for the directions asked for, they start.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PageFragment.PERMISSION_REQUEST) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        logger.info("Location permission for directions %s", granted ? "granted" : "denied");
        if (directionsPending && granted) {
            startDirections();
        }
        directionsPending = false;
    }

    /**
     * Starts directions to the placemark on the map screen shown in the main container.
     */
    private void startDirections() {
        Placemark placemark = getPlacemark();
        if (placemark == null || !isAdded()) {
            return;
        }
        Fragment shown = getParentFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof MapFragment) {
            ((MapFragment) shown).startDirections(DirectionsDestination.forPlacemarkKey(placemark.getKey()));
        } else {
            logger.warn("No map shown for directions to %s", placemark.getName());
        }
    }
}

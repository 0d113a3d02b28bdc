/*
 * Shows one placemark's sheet and, when the fragment is created, records the placemark in a
 * per-app map kept by MeridianApplication. findPlacemarkKey later reads that map by app id and
 * placemark id. The directions button either starts directions at once or asks for fine location
 * with the request code shared with pages, setting directionsPending. The result callback then
 * starts directions only for that pending request, by giving a destination to the MapFragment
 * shown in the container, if there is one.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import java.util.HashMap;

/**
 * The bottom sheet of one placemark, with directions to it (location permission: request 202).
 * Shown placemarks are recorded in MeridianApplication's registry under their app id.
 */
public class PlacemarkSheetFragment extends BaseFragment {

    /**
     * True only while a location request made by this sheet is waiting for its result. A
     * request-202 result that this sheet did not ask for therefore starts nothing. It is cleared
     * after every result this fragment receives.
     */
    private boolean directionsPending;

    public static PlacemarkSheetFragment newInstance(String title, Placemark placemark) {
        PlacemarkSheetFragment fragment = new PlacemarkSheetFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putSerializable("PLACEMARK", placemark);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The key of the placemark recorded for the app with the given id, or null.
     */
    public static EditorKey findPlacemarkKey(EditorKey appKey, String placemarkId) {
        // Null when no sheet has been shown yet for that app, or when this placemark id is not
        // recorded.
        HashMap<String, MeridianApplication.PlacemarkHolder> placemarks = MeridianApplication.getPlacemarkMap(appKey.getId());
        MeridianApplication.PlacemarkHolder holder = placemarks != null ? placemarks.get(placemarkId) : null;
        return holder != null ? holder.getPlacemark().getKey() : null;
    }

    private Placemark getPlacemark() {
        return (Placemark) requireArguments().getSerializable("PLACEMARK");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Placemark placemark = getPlacemark();
        if (placemark != null) {
            // The placemark key's grandparent is taken as the app, through the chain placemark,
            // map, app. MapFragment's onResume assumes the same layout.
            String appId = placemark.getKey().getParent().getParent().getId();
            HashMap<String, MeridianApplication.PlacemarkHolder> placemarks = MeridianApplication.getPlacemarkMap(appId);
            // Created and registered on first use for the app, then filled below.
            if (placemarks == null) {
                placemarks = new HashMap<>();
                MeridianApplication.putPlacemarkMap(appId, placemarks);
            }
            // A placemark already recorded keeps its holder. A new one is numbered with the map's
            // current size, so numbers count up from 0 in the order placemarks are first shown:
            // the first gets 0, the second 1.
            if (!placemarks.containsKey(placemark.getKey().getId())) {
                placemarks.put(placemark.getKey().getId(), new MeridianApplication.PlacemarkHolder(placemark, placemarks.size()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Placemark placemark = getPlacemark();
        LinearLayout layout = column(inflater.getContext(), requireArguments().getString("TITLE"),
                placemark != null ? placemark.getName() : null);
        if (placemark != null) {
            addButton(layout, getString(R.string.map_directions), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the permission is already granted, no request is made and
                    // directionsPending stays false.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        startDirections();
                    } else {
                        directionsPending = true;
                        // Asked for on the activity, using the request code that pages share.
                        ActivityCompat.requestPermissions(requireActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PageFragment.PERMISSION_REQUEST);
                    }
                }
            });
        }
        return layout;
    }

    /**
     * MainActivity hands request 202's result here: directions asked for start once granted.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For example, a denial or an empty result array leaves directions unstarted. Either way
        // the flag is cleared, so a later unrelated result does nothing.
        if (directionsPending && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDirections();
        }
        directionsPending = false;
    }

    private void startDirections() {
        // Directions apply only when the fragment in the container is a MapFragment; otherwise the
        // tap has no effect. The sheet's own placemark key becomes the destination.
        Object shown = getParentFragmentManager().findFragmentById(R.id.container);
        if (shown instanceof MapFragment) {
            ((MapFragment) shown).startDirections(DirectionsDestination.forPlacemarkKey(getPlacemark().getKey()));
        }
    }
}

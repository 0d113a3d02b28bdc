/*
 * Builds a profile screen from the current user's full name under a section title. When
 * newInstance was given a redirect link and a user exists, it also adds a continue button that
 * posts an OpenLinkEvent for that link. The link travels in the arguments bundle and is read back
 * in onCreateView, not kept in a field.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.campus.R;
import com.valrorio.meridian.locationsharing.User;

/**
 * The profile of apps without accounts; given a redirect link, it goes on once the user exists.
 */
public class ProfileFragment extends BaseFragment {

    /**
     * The link is stored as a Serializable under "REDIRECT", so it survives when the framework
     * recreates the fragment from its arguments.
     */
    public static ProfileFragment newInstance(Link redirect) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("REDIRECT", redirect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a current user, null is passed to column as the name and no button is added.
        User user = MeridianApplication.getCurrentUser();
        LinearLayout layout = column(inflater.getContext(), getString(R.string.section_profile_title),
                user != null ? user.getFullName() : null);
        // This is null both when no arguments exist and when newInstance got a null link; in
        // either case only the title and name are shown.
        final Link redirect = getArguments() != null ? (Link) getArguments().getSerializable("REDIRECT") : null;
        if (redirect != null && user != null) {
            addButton(layout, getString(R.string.action_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment does not navigate itself; it posts the event on the default
                    // EventBus for another component to act on.
                    OpenLinkEvent.of(redirect).post();
                }
            });
        }
        return layout;
    }
}

/*
 * Shows the friends screen as a column built once, when the view is created: a title, the current
 * location-sharing user's full name if there is one, and the invitation from the arguments,
 * formatted through a string resource.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.campus.R;
import com.valrorio.meridian.locationsharing.User;

/**
 * The friends tab: the location-sharing user and the invitation it was opened for.
 */
public class FriendsFragment extends BaseFragment {

    public static FriendsFragment newInstance(String inviteId) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("INVITE_ID", inviteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read only when the view is created, so a user who logs in later appears only once the
        // view is recreated.
        User user = MeridianApplication.getCurrentUser();
        String inviteId = getArguments() != null ? getArguments().getString("INVITE_ID") : null;
        return column(inflater.getContext(), getString(R.string.friends_location_sharing_title),
                user != null ? user.getFullName() : null,
                inviteId != null ? getString(R.string.friends_invitation, inviteId) : null);
    }
}

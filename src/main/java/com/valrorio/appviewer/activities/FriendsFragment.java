package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.User;

/**
 * The friends tab: the location-sharing user and, when the screen was opened from an invitation
 * link, the invitation's id.
 */
public class FriendsFragment extends BaseFragment {

    static final String ARG_INVITE_ID = "INVITE_ID";

    public static FriendsFragment newInstance(String inviteId) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INVITE_ID, inviteId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The invitation this screen was opened for, or null.
     */
    private String getInviteId() {
        return getArguments() != null ? getArguments().getString(ARG_INVITE_ID) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        layout.addView(BaseActivity.text(context, getString(R.string.friends_location_sharing_title), 20f));

        User user = MeridianApplication.getCurrentUser2();
        if (user != null && !Strings.isNullOrEmpty(user.getFullName())) {
            layout.addView(BaseActivity.text(context, user.getFullName(), 16f));
        }

        String inviteId = getInviteId();
        if (!Strings.isNullOrEmpty(inviteId)) {
            layout.addView(BaseActivity.text(context, getString(R.string.friends_invitation, inviteId), 16f));
        }
        return layout;
    }
}

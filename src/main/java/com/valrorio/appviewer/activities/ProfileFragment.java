package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.User;

/**
 * The profile screen of apps without accounts: the location-sharing user the app signed in with.
 * Opened on the way to another screen (a redirect link), it offers to go on once the profile
 * exists.
 */
public class ProfileFragment extends BaseFragment {

    static final String ARG_REDIRECT = "REDIRECT";

    public static ProfileFragment newInstance(Link redirect) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REDIRECT, redirect);
        fragment.setArguments(args);
        return fragment;
    }

    private Link getRedirect() {
        return getArguments() != null ? (Link) getArguments().getSerializable(ARG_REDIRECT) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        layout.addView(BaseActivity.text(context, getString(R.string.section_profile_title), 22f));

        User user = MeridianApplication.getCurrentUser2();
        UserInfo userInfo = MeridianApplication.getUserInfo();
        String name = user != null ? user.getFullName() : null;
        if (Strings.isNullOrEmpty(name) && userInfo != null) {
            name = userInfo.getName();
        }
        if (!Strings.isNullOrEmpty(name)) {
            layout.addView(BaseActivity.text(context, name, 18f));
        }
        if (userInfo != null && !Strings.isNullOrEmpty(userInfo.getEmail())) {
            layout.addView(BaseActivity.text(context, userInfo.getEmail(), 14f));
        }

        final Link redirect = getRedirect();
        if (redirect != null && user != null) {
            layout.addView(BaseActivity.button(context, getString(R.string.action_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.of(redirect).post();
                }
            }));
        }
        return layout;
    }
}

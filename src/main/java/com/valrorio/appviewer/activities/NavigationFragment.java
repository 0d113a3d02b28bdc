/*
 * Fills the drawer as a column that refresh redraws: the signed-in user's name and email, then a
 * home button and an account button. Each button only posts an OpenLinkEvent for its receiver to
 * route. refresh runs once the view exists, and because it is public it can be called again when
 * the login state changes.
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
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.campus.R;

/**
 * The drawer's content: the signed-in user, and the way home and to the account screen.
 */
public class NavigationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empty at creation. onViewCreated fills it, because refresh reads getView, which is null
        // until this method returns.
        return column(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Rebuilds the drawer from the login state; without a view there is nothing to rebuild.
     */
    public void refresh() {
        LinearLayout layout = (LinearLayout) getView();
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        // User info counts only while there is auth info. With no auth info, the drawer shows the
        // signed-out form even if user info is still around.
        UserInfo user = MeridianApplication.getAuthInfo() != null ? MeridianApplication.getUserInfo() : null;
        if (user != null) {
            addLines(layout, user.getName(), user.getEmail());
        }
        addButton(layout, getString(R.string.home), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkEvent.of(Link.home()).post();
            }
        });
        // The label is Account when signed in and Sign in otherwise. Both open the same account
        // link.
        addButton(layout, getString(user != null ? R.string.account_account : R.string.account_sign_in), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkEvent.of(Link.account()).post();
            }
        });
    }
}

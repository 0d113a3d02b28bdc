package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;

/**
 * The drawer's content: who is signed in, and the way home and to the account screen.
 * MainActivity calls refresh() when the login state may have changed.
 */
public class NavigationFragment extends BaseFragment {

    private LinearLayout content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        content = BaseActivity.column(inflater.getContext());
        scroll.addView(content);
        refresh();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        content = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the drawer from the login state: the signed-in user's name and email, or the sign-in
     * entry when nobody is signed in. Before the view exists there is nothing to rebuild; the view
     * is built from the same state when it is created.
     */
    public void refresh() {
        Context context = getContext();
        if (content == null || context == null) {
            return;
        }
        content.removeAllViews();

        UserSession authInfo = MeridianApplication.getAuthInfo();
        UserInfo userInfo = MeridianApplication.getUserInfo();
        boolean signedIn = authInfo != null && userInfo != null;
        if (signedIn) {
            if (!Strings.isNullOrEmpty(userInfo.getName())) {
                content.addView(BaseActivity.text(context, userInfo.getName(), 20f));
            }
            if (!Strings.isNullOrEmpty(userInfo.getEmail())) {
                content.addView(BaseActivity.text(context, userInfo.getEmail(), 14f));
            }
        }

        content.addView(BaseActivity.button(context, getString(R.string.home), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkEvent.of(Link.home()).post();
            }
        }));
        content.addView(BaseActivity.button(context,
                getString(signedIn ? R.string.account_account : R.string.account_sign_in), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenLinkEvent.of(Link.account()).post();
            }
        }));
    }
}

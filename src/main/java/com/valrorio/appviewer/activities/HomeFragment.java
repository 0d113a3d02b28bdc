package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.internal.util.Strings;

/**
 * The home tab: the current location and the organization it belongs to.
 */
public class HomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);

        AppEntry app = MeridianApplication.loadCurrentApp(false);
        if (app != null) {
            if (app.getLocation() != null && !Strings.isNullOrEmpty(app.getLocation().getName())) {
                layout.addView(BaseActivity.text(context, app.getLocation().getName(), 24f));
            }
            if (app.getOrganization() != null && !Strings.isNullOrEmpty(app.getOrganization().getName())) {
                layout.addView(BaseActivity.text(context, app.getOrganization().getName(), 16f));
            }
        }
        return layout;
    }
}

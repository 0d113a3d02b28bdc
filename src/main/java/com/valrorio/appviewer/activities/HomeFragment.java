/*
 * Shows the current app's location name and organization name, skipping each one when the app or
 * that part is missing.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;

/**
 * The home tab: the current location and its organization.
 */
public class HomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every step is null-checked here, so with no current app the column is simply empty.
        AppEntry app = MeridianApplication.loadCurrentApp(false);
        return column(inflater.getContext(),
                app != null && app.getLocation() != null ? app.getLocation().getName() : null,
                app != null && app.getOrganization() != null ? app.getOrganization().getName() : null);
    }
}

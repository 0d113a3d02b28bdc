/*
 * Shows the current app's organization name and terms of service in a scrolling column with an
 * accept button. Accepting stores the current time for that organization in the whitelabel prefs,
 * reopens MainActivity with the data URI this activity was started with, and finishes.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppOrganization;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;

/**
 * The organization's terms of service; accepting records the time and returns to MainActivity.
 */
public class GDPRTermsOfServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used with no null checks, so a current app with an organization is a precondition of
        // this screen. It is final so the click listener can use it.
        final AppOrganization organization = MeridianApplication.loadCurrentApp(false).getOrganization();
        LinearLayout layout = BaseFragment.column(this, organization.getName(), organization.getTermsOfService());
        BaseFragment.addButton(layout, getString(R.string.terms_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhitelabelPrefsManager.getInstance().setTermsAcceptedAt(organization, System.currentTimeMillis());
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and hands it
                // the data URI through onNewIntent, instead of stacking a second MainActivity.
                startActivity(new Intent(GDPRTermsOfServiceActivity.this, MainActivity.class).setData(getIntent().getData())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });
        // The terms can be longer than the screen, so the column is wrapped in a ScrollView.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}

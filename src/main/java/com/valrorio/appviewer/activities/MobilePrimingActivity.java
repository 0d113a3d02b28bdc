/*
 * Shows the app name and a continue button. On continue, a single-location app posts a
 * SharedLocationLoader for the app's key with the start-up data URI. Any other app opens
 * StartupShowLocationsActivity with the same URI and finishes.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.campus.R;

/**
 * The priming screen of primed apps: continues into the app with the link it was started with.
 */
public class MobilePrimingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = BaseFragment.column(this, getString(R.string.app_name));
        BaseFragment.addButton(layout, getString(R.string.action_continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-location apps open their location; the others pick one.
                if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
                    SharedLocationLoader loader = SharedLocationLoader.load(MeridianApplication.getAppEditorKey(), null);
                    // Set before posting so that the start-up link travels with the location being
                    // loaded.
                    loader.setDataUri(getIntent().getData());
                    // This branch leaves the activity open; what comes next depends on whoever
                    // handles the posted loader.
                    loader.post();
                } else {
                    startActivity(new Intent(MobilePrimingActivity.this, StartupShowLocationsActivity.class)
                            .setData(getIntent().getData()));
                    finish();
                }
            }
        });
        setContentView(layout);
    }
}

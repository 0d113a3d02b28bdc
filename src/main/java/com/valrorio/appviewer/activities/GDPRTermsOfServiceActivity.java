package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.app.AppOrganization;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;

/**
 * The current app's organization terms of service. MainActivity shows them until they are
 * accepted, and again when they were updated after the acceptance. Accepting records the time and
 * goes on to the main screen with the link it was opened with.
 */
public class GDPRTermsOfServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppEntry app = MeridianApplication.loadCurrentApp(false);
        final AppOrganization organization = app != null ? app.getOrganization() : null;
        if (organization == null) {
            // Nothing to accept without an app: the main screen decides where to go.
            logger.warn("No organization to show the terms of");
            finish();
            return;
        }

        LinearLayout layout = column(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        if (!Strings.isNullOrEmpty(organization.getName())) {
            layout.addView(text(this, organization.getName(), 22f));
        }

        ScrollView scroll = new ScrollView(this);
        String terms = organization.getTermsOfService();
        scroll.addView(text(this, terms != null ? terms : "", 16f));
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        layout.addView(button(this, getString(R.string.terms_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept(organization);
            }
        }));
        setContentView(layout);
    }

    private void accept(AppOrganization organization) {
        WhitelabelPrefsManager.getInstance().setTermsAcceptedAt(organization, System.currentTimeMillis());

        // Back to the main screen already running under this one (a new one when there is none),
        // with the link it was opened with.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(getIntent().getData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

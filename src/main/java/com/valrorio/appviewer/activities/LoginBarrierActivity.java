package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;

/**
 * Shown when a location was opened without a signed-in user: it says that signing in is needed
 * and starts the sign-in again, keeping the link the location was opened with.
 */
public class LoginBarrierActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = column(this);
        AppEntry app = MeridianApplication.loadCurrentApp(false);
        if (app != null && app.getLocation() != null && !Strings.isNullOrEmpty(app.getLocation().getName())) {
            layout.addView(text(this, app.getLocation().getName(), 22f));
        }
        layout.addView(text(this, getString(R.string.account_sign_in_required), 16f));
        layout.addView(button(this, getString(R.string.account_sign_in), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        }));
        setContentView(layout);
    }

    /**
     * The launcher runs the sign-in; it is relaunched in a fresh task with this screen's link.
     */
    private void signIn() {
        Intent intent = new Intent(this, StartupActivity.class);
        intent.setData(getIntent().getData());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

/*
 * Shows a sign-in-required message and a button that restarts StartupActivity in a fresh task,
 * passing on the data URI this activity was opened with, then finishes.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valrorio.campus.R;

/**
 * Shown when a location needs a signed-in user: restarts the launcher's sign-in with the link.
 */
public class LoginBarrierActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = BaseFragment.column(this, getString(R.string.account_sign_in_required));
        BaseFragment.addButton(layout, getString(R.string.account_sign_in), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so start-up runs
                // from scratch and back cannot return to this screen.
                startActivity(new Intent(LoginBarrierActivity.this, StartupActivity.class).setData(getIntent().getData())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
        setContentView(layout);
    }
}

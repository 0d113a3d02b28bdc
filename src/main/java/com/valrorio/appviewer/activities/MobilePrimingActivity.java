package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;

/**
 * The priming screen of primed apps, which skip the launcher's permission request: it asks for
 * the location permission on the way in, then continues into the app with the link it was started
 * with.
 */
public class MobilePrimingActivity extends BaseActivity {

    /**
     * The location permission request, the same code the launcher uses.
     */
    private static final int LOCATION_REQUEST = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = column(this);
        layout.addView(text(this, getString(R.string.app_name), 22f));
        layout.addView(button(this, getString(R.string.action_continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(MobilePrimingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    continueIntoApp();
                } else {
                    ActivityCompat.requestPermissions(MobilePrimingActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                }
            }
        }));
        setContentView(layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The app goes on without location access when it is denied, as the launcher does.
        if (requestCode == LOCATION_REQUEST) {
            continueIntoApp();
        }
    }

    /**
     * Opens the location the app last had, or the app's own location for single-location apps;
     * otherwise the location picker.
     */
    private void continueIntoApp() {
        EditorKey key = null;
        AppEntry current = MeridianApplication.loadCurrentApp(false);
        if (current != null && current.getLocation() != null) {
            key = current.getLocation().getEditorKey();
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            key = MeridianApplication.getAppEditorKey();
        }

        if (key != null) {
            SharedLocationLoader loader = SharedLocationLoader.load(key, null);
            loader.setDataUri(getIntent().getData());
            loader.post();
        } else {
            Intent picker = new Intent(this, StartupShowLocationsActivity.class);
            picker.setData(getIntent().getData());
            startActivity(picker);
            finish();
        }
    }
}

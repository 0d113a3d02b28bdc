package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.campus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The location picker of multi-location apps: the locations found near the user
 * (MeridianApplication.getApps()) by name. Tapping one opens it, with the link the app was started
 * with.
 */
public class StartupShowLocationsActivity extends BaseActivity {

    private final List<AppEntry> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = column(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        List<String> names = new ArrayList<>();
        for (AppEntry app : MeridianApplication.getApps()) {
            if (app != null && app.getLocation() != null) {
                apps.add(app);
                names.add(app.getLocation().getName());
            }
        }

        if (apps.isEmpty()) {
            layout.addView(text(this, getString(R.string.whitelabel_error_loading_locations), 16f));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLocation(apps.get(position));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    /**
     * The application opens the location (and goes on to the main screen or the login barrier).
     */
    private void openLocation(AppEntry app) {
        logger.info("Opening location %s", app.getLocation().getName());
        SharedLocationLoader loader = SharedLocationLoader.load(app.getLocation().getEditorKey(), null);
        loader.setDataUri(getIntent().getData());
        loader.post();
    }
}

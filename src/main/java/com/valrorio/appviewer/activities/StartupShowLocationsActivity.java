/*
 * Lists each app's location name in a ListView. A tap posts a SharedLocationLoader for the chosen
 * app's location key, with no listener and with the launching Intent's data URI attached. The app
 * list is copied once in onCreate, and list positions index into that copy.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.SharedLocationLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The location picker of multi-location apps: MeridianApplication.getApps(); a tap opens one.
 */
public class StartupShowLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The copy keeps positions stable, so a tap at position 2 always maps to apps.get(2),
        // whose name was listed at index 2.
        final List<AppEntry> apps = new ArrayList<>(MeridianApplication.getApps());
        List<String> names = new ArrayList<>();
        for (AppEntry app : apps) {
            // Every app must carry a location here; AppEntry.fromJson leaves location null when
            // the JSON has no "location" object.
            names.add(app.getLocation().getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getEditorKey gives null for a location without an id, and the null listener
                // means no callback is handed over.
                SharedLocationLoader loader = SharedLocationLoader.load(apps.get(position).getLocation().getEditorKey(), null);
                // getData is null when the activity was started without a URI, and the loader then
                // carries no URI.
                loader.setDataUri(getIntent().getData());
                loader.post();
            }
        });
        setContentView(list);
    }
}

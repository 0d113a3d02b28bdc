// Stand-in for the maker's SDK class com.valrorio.meridian.util.AppLifecycleListener: watches the whole
// app's lifecycle (ProcessLifecycleOwner) to flush analytics when the app comes and goes.
package com.valrorio.meridian.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

public class AppLifecycleListener implements LifecycleEventObserver {

    /** Foreground: get an analytics token if needed and send the queued events; background: send them. */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            MeridianAnalytics.setAccessTokenAndSendEvent(true);
        } else if (event == Lifecycle.Event.ON_STOP) {
            MeridianAnalytics.sendQueueEventsAsync();
        }
    }
}

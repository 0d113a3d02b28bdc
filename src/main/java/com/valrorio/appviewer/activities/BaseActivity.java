package com.valrorio.appviewer.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the app's screens: a logger, and EventBus registration while started.
 */
public class BaseActivity extends AppCompatActivity {

    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName());

    @Override
    protected void onStart() {
        super.onStart();
        register(this);
    }

    @Override
    protected void onStop() {
        unregister(this);
        super.onStop();
    }

    /**
     * Registers once; a subscriber without @Subscribe methods makes EventBus throw and is skipped.
     */
    static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            try {
                EventBus.getDefault().register(subscriber);
            } catch (EventBusException e) {
                // nothing to receive
            }
        }
    }

    static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}

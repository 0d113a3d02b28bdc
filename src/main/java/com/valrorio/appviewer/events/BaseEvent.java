package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

/** Base of the app's events, which are posted on the default EventBus. */
public abstract class BaseEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}

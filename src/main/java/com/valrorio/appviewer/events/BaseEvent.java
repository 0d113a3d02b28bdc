package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every event of the app: an event is sent to its subscribers by posting it on the
 * default EventBus.
 */
public abstract class BaseEvent {

    /**
     * Posts this event on the default EventBus. Subscribers on the posting thread are called
     * before this returns.
     */
    public void post() {
        EventBus.getDefault().post(this);
    }
}

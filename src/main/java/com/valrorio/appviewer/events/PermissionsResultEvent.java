package com.valrorio.appviewer.events;

/** A permission request's result, passed on to the screens. */
public class PermissionsResultEvent extends BaseEvent {

    public static PermissionsResultEvent of(int requestCode, String[] permissions, int[] grantResults) {
        return new PermissionsResultEvent();
    }
}

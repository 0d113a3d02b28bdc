package com.valrorio.appviewer.events;

/**
 * A permission request's result, passed on to whichever screen asked with that request code.
 */
public class PermissionsResultEvent extends BaseEvent {

    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    private PermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public static PermissionsResultEvent of(int requestCode, String[] permissions, int[] grantResults) {
        return new PermissionsResultEvent(requestCode, permissions, grantResults);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}

package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

/**
 * Asks the application to open a location (app key): posted, it makes the application fetch that
 * app and open it, then report to the listener. A data URI or a pending link is opened once the
 * location is open; the data URI takes precedence.
 */
public class SharedLocationLoader extends BaseEvent {

    public interface SharedLocationListener {
        void onLoaded();

        void onFailed();
    }

    private final EditorKey appKey;
    private final SharedLocationListener callback;
    private Uri dataUri;
    private Link pendingLink;

    private SharedLocationLoader(EditorKey appKey, SharedLocationListener callback) {
        this.appKey = appKey;
        this.callback = callback;
    }

    /**
     * Makes a loader for the location; nothing happens until it is posted. The listener may be
     * null.
     */
    public static SharedLocationLoader load(EditorKey appKey, SharedLocationListener listener) {
        return new SharedLocationLoader(appKey, listener);
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    /**
     * The id of this build's app, which the location belongs to.
     */
    public String getAppId() {
        return MeridianApplication.getAppId();
    }

    public SharedLocationListener getCallback() {
        return callback;
    }

    public Uri getDataUri() {
        return dataUri;
    }

    public void setDataUri(Uri dataUri) {
        this.dataUri = dataUri;
    }

    public Link getPendingLink() {
        return pendingLink;
    }

    public void setPendingLink(Link pendingLink) {
        this.pendingLink = pendingLink;
    }
}

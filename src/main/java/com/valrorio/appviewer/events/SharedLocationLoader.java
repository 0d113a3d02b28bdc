/*
 * Carries an app key and an optional listener to whoever subscribes on the default bus, along with
 * a data URI and a pending link set after creation. Callers create it with load, set the URI or
 * link, then call post, as StartupShowLocationsActivity does. post hands this same object over, so
 * the setters should run before it.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

/** Posted, the application opens the location, then its data URI or else pending link, and tells the listener. */
public class SharedLocationLoader extends BaseEvent {

    /**
     * Lets the caller of load learn whether the location opened or failed.
     */
    public interface SharedLocationListener {
        void onLoaded();

        void onFailed();
    }

    private final EditorKey appKey;
    /**
     * May be null, as in StartupShowLocationsActivity, which passes no listener.
     */
    private final SharedLocationListener callback;
    private Uri dataUri;
    private Link pendingLink;

    private SharedLocationLoader(EditorKey appKey, SharedLocationListener callback) {
        this.appKey = appKey;
        this.callback = callback;
    }

    public static SharedLocationLoader load(EditorKey appKey, SharedLocationListener listener) {
        return new SharedLocationLoader(appKey, listener);
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    /**
     * Read from MeridianApplication on every call and not derived from appKey.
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

    /**
     * A null URI leaves the loader without one.
     */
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

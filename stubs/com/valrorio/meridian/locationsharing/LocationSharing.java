// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.LocationSharing: the
// location-sharing account of this device (create, update, photo upload through the Meridian API)
// and whether the device is posting its location.
package com.valrorio.meridian.locationsharing;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationSharing {

    /** Result of an asynchronous call, delivered on the main thread. */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(LocationSharingException e);
    }

    /** Told about posting state changes and friend updates. */
    public interface Listener {
        void onPostingLocationUpdatesStarted();

        void onPostingLocationUpdatesStopped();

        void onFriendsUpdated(List<Friend> friends);
    }

    /** Whether the app is in front of the user (FOREGROUND) or not (BACKGROUND). */
    public enum Mode {
        FOREGROUND,
        BACKGROUND
    }

    static final String USERS_PATH = "locationsharing/users";

    private static final MeridianLogger LOG = MeridianLogger.forTag("LocationSharing");
    private static final LocationSharing shared = new LocationSharing();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private volatile EditorKey appKey;
    private volatile User currentUser;
    private volatile Mode mode = Mode.FOREGROUND;
    private volatile boolean posting;

    private LocationSharing() {}

    public static LocationSharing shared() {
        return shared;
    }

    /** Points location sharing at this app (location). */
    public static void initWithAppKey(EditorKey appKey) {
        shared.setAppKey(appKey);
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
        LOG.d("App key %s", appKey);
    }

    /** The user signed in to location sharing on this device; null when none. */
    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode != null ? mode : Mode.FOREGROUND;
        LOG.d("Mode %s", this.mode);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Starts posting this device's location; the listeners hear of it when it was not running. */
    public void startPostingLocationUpdates(Context context) {
        if (posting) {
            return;
        }
        posting = true;
        LOG.d("Posting location updates started");
        for (Listener listener : listeners) {
            listener.onPostingLocationUpdatesStarted();
        }
    }

    /** Stops posting; the listeners hear of it when it was running. */
    public void stopPostingLocationUpdates(Context context) {
        if (!posting) {
            return;
        }
        posting = false;
        LOG.d("Posting location updates stopped");
        for (Listener listener : listeners) {
            listener.onPostingLocationUpdatesStopped();
        }
    }

    public boolean isUploadingServiceRunning() {
        return posting;
    }

    /**
     * POST locationsharing/users {"full_name","password"}; the answer (with its new key) becomes
     * the current user.
     */
    public void createUser(final User user, final Callback<User> callback) {
        if (user == null || Strings.isNullOrEmpty(user.getFullName())) {
            fail(callback, new LocationSharingException("A user needs a full name"));
            return;
        }
        send(new UserRequest(Request.Method.POST, USERS_PATH, credentials(user)), user.getPassword(), true, callback);
    }

    /**
     * PUT locationsharing/users/{key} {"full_name","password"}; the server refuses a wrong password
     * ("Invalid username/password"). The answer becomes the current user.
     */
    public void updateUser(final User user, final Callback<User> callback) {
        if (user == null || Strings.isNullOrEmpty(user.getKey())) {
            fail(callback, new LocationSharingException("A user needs a key to be updated"));
            return;
        }
        send(new UserRequest(Request.Method.PUT, userPath(user.getKey()), credentials(user)), user.getPassword(), true,
                callback);
    }

    /**
     * POST locationsharing/users/{current user's key}/photo with the image's bytes (image/jpeg); the
     * answer is the user with its new "photo_url".
     */
    public void uploadUserPhoto(Context context, Uri photo, final Callback<User> callback) {
        final User user = currentUser;
        if (user == null || Strings.isNullOrEmpty(user.getKey())) {
            fail(callback, new LocationSharingException("No current user to upload a photo for"));
            return;
        }
        byte[] bytes;
        try {
            bytes = readBytes(context, photo);
        } catch (IOException e) {
            fail(callback, new LocationSharingException("Cannot read the photo " + photo, e));
            return;
        }
        send(new PhotoRequest(userPath(user.getKey()) + "/photo", bytes), user.getPassword(), false, callback);
    }

    private void send(MeridianRequest<User> request, final String password, final boolean makeCurrent,
                      final Callback<User> callback) {
        request.setListener(new MeridianRequest.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // The server need not echo the password; the one just sent is the user's.
                if (Strings.isNullOrEmpty(response.getPassword())) {
                    response.setPassword(password);
                }
                if (makeCurrent) {
                    currentUser = response;
                }
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                LocationSharingException e = LocationSharingException.from(throwable);
                LOG.w("Location sharing call failed: %s", e.getErrorMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
        request.sendRequest();
    }

    /** Reports an error that needs no request, on the main thread like every other answer. */
    private void fail(final Callback<User> callback, final LocationSharingException e) {
        LOG.w("%s", e.getErrorMessage());
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    private static String userPath(String key) {
        return USERS_PATH + "/" + Uri.encode(key);
    }

    private static JSONObject credentials(User user) {
        JSONObject body = new JSONObject();
        try {
            body.put("full_name", user.getFullName());
            body.put("password", user.getPassword() != null ? user.getPassword() : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    private static byte[] readBytes(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No photo");
        }
        InputStream in;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            in = new FileInputStream(new File(uri.getPath()));
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Nothing to read at " + uri);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A request answered with User JSON. */
    private static class UserRequest extends MeridianRequest<User> {
        private final JSONObject body;

        UserRequest(int method, String path, JSONObject body) {
            super(method, path);
            this.body = body;
        }

        @Override
        protected JSONObject getBody() {
            return body;
        }

        @Override
        protected User parse(JSONObject json) throws JSONException {
            return User.fromJSON(json);
        }
    }

    /** The photo upload: the raw JPEG bytes as the body. */
    private static class PhotoRequest extends UserRequest {
        private final byte[] jpeg;

        PhotoRequest(String path, byte[] jpeg) {
            super(Request.Method.POST, path, null);
            this.jpeg = jpeg;
        }

        @Override
        protected byte[] getBodyBytes() {
            return jpeg;
        }

        @Override
        protected String getBodyContentType() {
            return "image/jpeg";
        }
    }
}

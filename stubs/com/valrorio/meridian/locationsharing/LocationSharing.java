// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.LocationSharing: the
// location-sharing account of this device (create, update, photo upload through the Meridian API)
// and whether the device is posting its location.
package com.valrorio.meridian.locationsharing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationSharing {

    /** Result of an asynchronous call, delivered on the main thread. */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(LocationSharingException e);
    }

    public interface Listener {
        void onPostingLocationUpdatesStarted();

        void onPostingLocationUpdatesStopped();

        void onFriendsUpdated(List<Friend> friends);
    }

    public enum Mode {
        FOREGROUND,
        BACKGROUND
    }

    private static final String USERS_PATH = "locationsharing/users";
    private static final LocationSharing shared = new LocationSharing();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile User currentUser;
    private volatile boolean posting;

    private LocationSharing() {}

    public static LocationSharing shared() {
        return shared;
    }

    private volatile EditorKey appKey;
    private volatile Mode mode = Mode.FOREGROUND;

    /** The location whose sharing service the posting belongs to. */
    public static void initWithAppKey(EditorKey appKey) {
        shared.appKey = appKey;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The user signed in to location sharing on this device; null when none. */
    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The listeners hear of it when posting was not running. */
    public void startPostingLocationUpdates(Context context) {
        if (!posting) {
            posting = true;
            for (Listener listener : listeners) {
                listener.onPostingLocationUpdatesStarted();
            }
        }
    }

    /** The listeners hear of it when posting was running. */
    public void stopPostingLocationUpdates(Context context) {
        if (posting) {
            posting = false;
            for (Listener listener : listeners) {
                listener.onPostingLocationUpdatesStopped();
            }
        }
    }

    public boolean isUploadingServiceRunning() {
        return posting;
    }

    /** POST locationsharing/users {"full_name","password"}; the answer (with its key) becomes the current user. */
    public void createUser(User user, Callback<User> callback) {
        send(new UserRequest(Request.Method.POST, USERS_PATH, user), user.getPassword(), true, callback);
    }

    /** PUT locationsharing/users/{key}; a wrong password gives "Invalid username/password". */
    public void updateUser(User user, Callback<User> callback) {
        send(new UserRequest(Request.Method.PUT, userPath(user), user), user.getPassword(), true, callback);
    }

    /** POST locationsharing/users/{current user's key}/photo with the JPEG; answers the user with its "photo_url". */
    public void uploadUserPhoto(Context context, Uri photo, final Callback<User> callback) {
        User user = currentUser;
        final byte[] jpeg;
        try {
            jpeg = Files.readAllBytes(new File(photo.getPath()).toPath());
        } catch (IOException e) {
            final LocationSharingException error = new LocationSharingException("Cannot read the photo " + photo, e);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }
        UserRequest request = new UserRequest(Request.Method.POST, userPath(user) + "/photo", null) {
            @Override
            protected byte[] getBodyBytes() {
                return jpeg;
            }

            @Override
            protected String getBodyContentType() {
                return "image/jpeg";
            }
        };
        send(request, user.getPassword(), false, callback);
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
                callback.onSuccess(response);
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                callback.onError(LocationSharingException.from(throwable));
            }
        });
        request.sendRequest();
    }

    private static String userPath(User user) {
        return USERS_PATH + "/" + Uri.encode(user.getKey());
    }

    /** A request sending {"full_name","password"} (the photo request sends its own body) and answered with User JSON. */
    private static class UserRequest extends MeridianRequest<User> {
        private final User user;

        UserRequest(int method, String path, User user) {
            super(method, path);
            this.user = user;
        }

        @Override
        protected JSONObject getBody() {
            Map<String, Object> body = new HashMap<>();
            body.put("full_name", user.getFullName());
            body.put("password", user.getPassword());
            return new JSONObject(body);
        }

        @Override
        protected User parse(JSONObject json) throws JSONException {
            return User.fromJSON(json);
        }
    }
}

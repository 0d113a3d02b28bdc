// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.User: a location-sharing
// account ({"key","full_name","password","photo_url"}).
package com.valrorio.meridian.locationsharing;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class User implements Serializable {

    private String key;
    private String fullName;
    private String password;
    private String photoURL;

    /** The server-assigned key; null until the user is created. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    /** The API/storage shape; null fields are left out. */
    public JSONObject toJSON() {
        try {
            return new JSONObject().putOpt("key", key).putOpt("full_name", fullName)
                    .putOpt("password", password).putOpt("photo_url", photoURL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the shape toJSON() writes (and the API answers); absent or null keys stay null. */
    public static User fromJSON(JSONObject json) throws JSONException {
        User user = new User();
        user.key = string(json, "key");
        user.fullName = string(json, "full_name");
        user.password = string(json, "password");
        user.photoURL = string(json, "photo_url");
        return user;
    }

    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}

// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.User: a location-sharing
// account ({"key","full_name","password","photo_url"}).
package com.valrorio.meridian.locationsharing;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String fullName;
    private String password;
    private String photoURL;

    public User() {}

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
        JSONObject json = new JSONObject();
        try {
            json.putOpt("key", key);
            json.putOpt("full_name", fullName);
            json.putOpt("password", password);
            json.putOpt("photo_url", photoURL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Reads the shape toJSON() writes (and the API answers); absent or null keys stay null. */
    public static User fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("No user JSON");
        }
        User user = new User();
        user.key = string(json, "key");
        user.fullName = string(json, "full_name");
        user.password = string(json, "password");
        user.photoURL = string(json, "photo_url");
        return user;
    }

    private static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name, null);
    }

    /** Leaves the password out. */
    @Override
    public String toString() {
        return "User{key='" + key + "', fullName='" + fullName + "', photoURL='" + photoURL + "'}";
    }
}

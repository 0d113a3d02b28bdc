// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.Friend: another user who
// shares their location with the current user (LocationSharing.Listener.onFriendsUpdated).
package com.valrorio.meridian.locationsharing;

import java.io.Serializable;

public class Friend implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String fullName;

    public Friend(String key, String fullName) {
        this.key = key;
        this.fullName = fullName;
    }

    public String getKey() {
        return key;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return "Friend{key='" + key + "', fullName='" + fullName + "'}";
    }
}

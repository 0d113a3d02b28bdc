// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.Friend: another user who
// shares their location with the current user (LocationSharing.Listener.onFriendsUpdated).
package com.valrorio.meridian.locationsharing;

public class Friend {
}

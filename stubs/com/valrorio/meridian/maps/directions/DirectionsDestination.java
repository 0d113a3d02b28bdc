// Stand-in for the maker's SDK class com.valrorio.meridian.maps.directions.DirectionsDestination: where
// a map's directions should lead, either one placemark or the nearest placemark of a type.
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public final class DirectionsDestination implements Serializable {

    private final String description;

    private DirectionsDestination(String description) {
        this.description = description;
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination("placemark=" + placemarkKey);
    }

    /** e.g. "restroom". */
    public static DirectionsDestination forPlacemarkType(String placemarkType) {
        return new DirectionsDestination("type=" + placemarkType);
    }

    /** Screen keys (BaseFragment) compare destinations by this text. */
    @Override
    public String toString() {
        return "DirectionsDestination{" + description + '}';
    }
}

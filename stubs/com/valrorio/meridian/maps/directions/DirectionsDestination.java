// Stand-in for the maker's SDK class com.valrorio.meridian.maps.directions.DirectionsDestination: where
// a map's directions should lead, either one placemark or the nearest placemark of a type.
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public final class DirectionsDestination implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EditorKey placemarkKey;
    private final String placemarkType;

    private DirectionsDestination(EditorKey placemarkKey, String placemarkType) {
        this.placemarkKey = placemarkKey;
        this.placemarkType = placemarkType;
    }

    /** Directions to the placemark with this key. */
    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination(placemarkKey, null);
    }

    /** Directions to a placemark of this type (e.g. "restroom"). */
    public static DirectionsDestination forPlacemarkType(String placemarkType) {
        return new DirectionsDestination(null, placemarkType);
    }

    /** The placemark key; null for a type destination. */
    public EditorKey getPlacemarkKey() {
        return placemarkKey;
    }

    /** The placemark type; null for a placemark destination. */
    public String getPlacemarkType() {
        return placemarkType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DirectionsDestination)) {
            return false;
        }
        DirectionsDestination other = (DirectionsDestination) o;
        return (placemarkKey == null ? other.placemarkKey == null : placemarkKey.equals(other.placemarkKey))
                && (placemarkType == null ? other.placemarkType == null : placemarkType.equals(other.placemarkType));
    }

    @Override
    public int hashCode() {
        return 31 * (placemarkKey != null ? placemarkKey.hashCode() : 0)
                + (placemarkType != null ? placemarkType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return placemarkKey != null ? "DirectionsDestination{placemark=" + placemarkKey + '}'
                : "DirectionsDestination{type=" + placemarkType + '}';
    }
}

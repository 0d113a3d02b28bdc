// Stand-in for the maker's SDK class com.valrorio.meridian.editor.EditorKey: the id of an editor
// object (app/location, map, placemark) together with the key of the object it belongs to.
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * An app key has no parent; a map key's parent is its app key; a placemark key's parent is its map
 * key. Two keys are equal when their ids and whole parent chains are equal.
 */
public final class EditorKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final EditorKey parent;

    private EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forApp(String id) {
        return new EditorKey(id, null);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return new EditorKey(mapId, forApp(appId));
    }

    public static EditorKey forPlacemark(String id, String mapId, String appId) {
        return new EditorKey(id, forMap(mapId, appId));
    }

    public String getId() {
        return id;
    }

    /** The key of the object this one belongs to; null for an app key. */
    public EditorKey getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditorKey)) {
            return false;
        }
        EditorKey other = (EditorKey) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        return 31 * result + (parent != null ? parent.hashCode() : 0);
    }

    /** e.g. "loc-north/m1/p7" for a placemark key. */
    @Override
    public String toString() {
        return (parent != null ? parent.toString() + "/" : "") + id;
    }
}

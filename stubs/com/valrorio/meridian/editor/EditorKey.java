// Stand-in for the maker's SDK class com.valrorio.meridian.editor.EditorKey: the id of an editor
// object (app/location, map, placemark) together with the key of the object it belongs to.
package com.valrorio.meridian.editor;

import java.io.Serializable;
import java.util.Objects;

public final class EditorKey implements Serializable {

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
        return o instanceof EditorKey && Objects.equals(id, ((EditorKey) o).id)
                && Objects.equals(parent, ((EditorKey) o).parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parent);
    }

    /** e.g. "loc-north/m1/p7" for a placemark key. */
    @Override
    public String toString() {
        return (parent != null ? parent + "/" : "") + id;
    }
}

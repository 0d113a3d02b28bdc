// Stand-in for the maker's SDK class com.valrorio.meridian.editor.Placemark: a named point on a map.
package com.valrorio.meridian.editor;

import java.io.Serializable;

public class Placemark implements Serializable {

    private final EditorKey key;
    private final String name;

    /** key: a placemark key, whose parent is the key of the map that holds it. */
    public Placemark(EditorKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** Screen keys (BaseFragment) compare placemarks by this text. */
    @Override
    public String toString() {
        return "Placemark{key=" + key + ", name='" + name + "'}";
    }
}

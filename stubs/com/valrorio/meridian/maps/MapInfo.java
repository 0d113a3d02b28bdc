// Stand-in for the maker's SDK class com.valrorio.meridian.maps.MapInfo: a map (level) of a location.
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public class MapInfo implements Serializable {

    private final EditorKey key;
    private final String name;

    /** key: a map key, whose parent is the app (location) key. */
    public MapInfo(EditorKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}

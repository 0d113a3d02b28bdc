package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.EditorKey;

/** The map on screen changed; a null key clears the remembered map. */
public class ChangeMapEvent extends BaseEvent {

    private final EditorKey mapKey;

    private ChangeMapEvent(EditorKey mapKey) {
        this.mapKey = mapKey;
    }

    public static ChangeMapEvent forMap(EditorKey mapKey) {
        return new ChangeMapEvent(mapKey);
    }

    public EditorKey getMapKey() {
        return mapKey;
    }
}

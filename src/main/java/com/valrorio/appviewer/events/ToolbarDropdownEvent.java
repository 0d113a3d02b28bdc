package com.valrorio.appviewer.events;

/**
 * Tells the main screen whether the toolbar shows a map dropdown (a map is on screen) and which
 * map, optionally within a group, it names.
 */
public class ToolbarDropdownEvent extends BaseEvent {

    private final boolean dropdown;
    private final String mapName;
    private final String groupName;

    private ToolbarDropdownEvent(boolean dropdown, String mapName, String groupName) {
        this.dropdown = dropdown;
        this.mapName = mapName;
        this.groupName = groupName;
    }

    /**
     * The toolbar shows a dropdown titled with the map name; a non-empty group name is put before
     * it.
     */
    public static ToolbarDropdownEvent forMap(String groupName, String mapName) {
        return new ToolbarDropdownEvent(true, mapName, groupName);
    }

    /**
     * The toolbar shows no dropdown.
     */
    public static ToolbarDropdownEvent none() {
        return new ToolbarDropdownEvent(false, null, null);
    }

    public boolean hasDropdown() {
        return dropdown;
    }

    public String getMapName() {
        return mapName;
    }

    public String getGroupName() {
        return groupName;
    }
}

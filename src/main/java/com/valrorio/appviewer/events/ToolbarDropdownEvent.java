package com.valrorio.appviewer.events;

/** Tells the main screen whether the toolbar shows a map dropdown and which map (and group) it names. */
public class ToolbarDropdownEvent extends BaseEvent {

    private boolean dropdown;
    private String mapName;
    private String groupName;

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

// Stand-in for the maker's SDK class com.valrorio.meridian.maps.levelpicker.LevelPickerControl: the map
// level picker; the app only chooses its style (Meridian.setPickerStyle).
package com.valrorio.meridian.maps.levelpicker;

public final class LevelPickerControl {

    public enum PickerStyle {
        PICKER_SEARCH
    }

    private LevelPickerControl() {}
}

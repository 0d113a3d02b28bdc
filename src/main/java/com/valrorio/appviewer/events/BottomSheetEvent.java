package com.valrorio.appviewer.events;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valrorio.meridian.editor.Placemark;

import java.io.Serializable;
import java.util.ArrayList;

/** Asks the main screen for a bottom sheet state (BottomSheetBehavior numbering) and a sheet to show in it. */
public class BottomSheetEvent extends BaseEvent {

    /** What a detail sheet shows: the key of the placemark whose details are listed. */
    public static class Detail implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        public Detail(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final int sheetState;
    private boolean fullHeight;
    private String title;
    private String text;
    private Placemark placemark;
    private String searchQuery;
    private Detail detail;
    private ArrayList<String> entries;
    private String entryType;

    private BottomSheetEvent(int sheetState) {
        this.sheetState = sheetState;
    }

    /** Only changes the state: back to half-expanded, the resting state. */
    public static BottomSheetEvent collapse() {
        return new BottomSheetEvent(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    /** Shows a placemark's sheet, collapsed. */
    public static BottomSheetEvent forPlacemark(String title, Placemark placemark) {
        BottomSheetEvent event = new BottomSheetEvent(BottomSheetBehavior.STATE_COLLAPSED);
        event.title = title;
        event.placemark = placemark;
        return event;
    }

    public int getSheetState() {
        return sheetState;
    }

    public boolean isFullHeight() {
        return fullHeight;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public Detail getDetail() {
        return detail;
    }

    public ArrayList<String> getEntries() {
        return entries;
    }

    public String getEntryType() {
        return entryType;
    }
}

package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.Placemark;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Asks the main screen to put its bottom sheet into a state (BottomSheetBehavior numbering: 3
 * expanded, 4 collapsed, 5 hidden, 6 half-expanded) and, unless it only changes the state, to show
 * one sheet in it: a placemark, search results, a placemark's details, a list or a plain text.
 */
public class BottomSheetEvent extends BaseEvent {

    static final int STATE_EXPANDED = 3;
    static final int STATE_COLLAPSED = 4;
    static final int STATE_HALF_EXPANDED = 6;

    /**
     * What a detail sheet shows: the key of the placemark whose details are listed.
     */
    public static class Detail implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        public Detail(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Detail{key='" + key + "'}";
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

    /**
     * Only changes the state: back to half-expanded, the sheet's resting state.
     */
    public static BottomSheetEvent collapse() {
        return new BottomSheetEvent(STATE_HALF_EXPANDED);
    }

    /**
     * Shows a placemark's sheet, collapsed to its title.
     */
    public static BottomSheetEvent forPlacemark(String title, Placemark placemark) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_COLLAPSED);
        event.title = title;
        event.placemark = placemark;
        return event;
    }

    /**
     * Shows the results of a search in the current app, expanded.
     */
    public static BottomSheetEvent forSearch(String title, String searchQuery) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_EXPANDED);
        event.title = title;
        event.searchQuery = searchQuery;
        return event;
    }

    /**
     * Shows a placemark's details, expanded over the full height.
     */
    public static BottomSheetEvent forDetail(String title, Detail detail) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_EXPANDED);
        event.fullHeight = true;
        event.title = title;
        event.detail = detail;
        return event;
    }

    /**
     * Shows a list of entries of one type (e.g. placemark ids) under a title and a text, collapsed.
     */
    public static BottomSheetEvent forList(String title, ArrayList<String> entries, String entryType, String text) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_COLLAPSED);
        event.title = title;
        event.entries = entries;
        event.entryType = entryType;
        event.text = text;
        return event;
    }

    /**
     * Shows a title and a text, collapsed.
     */
    public static BottomSheetEvent forText(String title, String text) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_COLLAPSED);
        event.title = title;
        event.text = text;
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

    /**
     * Null when the event shows no list.
     */
    public ArrayList<String> getEntries() {
        return entries;
    }

    public String getEntryType() {
        return entryType;
    }
}

/*
 * Carries a query string and whether it was submitted or only typed. The two factories fix the
 * flag, and the query may be null or empty; SearchFragment shows its hint for both.
 */
package com.valrorio.appviewer.events;

/** A search query, either changed while typing or submitted. */
public class SearchEvent extends BaseEvent {

    private final String query;
    private final boolean submitted;

    /**
     * The constructor is private, so the flag is always set through queryChanged (false) or
     * querySubmitted (true).
     */
    private SearchEvent(String query, boolean submitted) {
        this.query = query;
        this.submitted = submitted;
    }

    public static SearchEvent queryChanged(String query) {
        return new SearchEvent(query, false);
    }

    public static SearchEvent querySubmitted(String query) {
        return new SearchEvent(query, true);
    }

    public String getQuery() {
        return query;
    }

    public boolean isSubmitted() {
        return submitted;
    }
}

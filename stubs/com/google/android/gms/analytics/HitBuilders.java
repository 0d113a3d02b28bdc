// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (the registry only serves
// an empty shell): builders of the parameter maps Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Base builder: parameters keyed by their measurement protocol names ("&t", "&cd1", ...). */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<>();

        protected HitBuilder() {}

        /** Sets a parameter; a null value removes it. */
        @SuppressWarnings("unchecked")
        public final T set(String key, String value) {
            if (key != null) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }
            return (T) this;
        }

        /** Custom dimension number index ("&cd<index>"). */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /** The hit's parameters (a copy). */
        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    /** A screen view hit ("&t" = "screenview"); the screen is the tracker's screen name. */
    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    /** An event hit ("&t" = "event"). */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    /** An exception hit ("&t" = "exception"). */
    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}

// Stand-in for Google Analytics' HitBuilders: builds event and screen-view hits as maps for the logging Tracker.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder a(String category) { hit.put("category", category); return this; }
        public EventBuilder b(String action) { hit.put("action", action); return this; }
        public EventBuilder c(String label) { hit.put("label", label); return this; }
        public EventBuilder a(long value) { hit.put("value", Long.toString(value)); return this; }
        public Map<String, String> a() { return new LinkedHashMap<String, String>(hit); }
    }

    // Screen view builder.
    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}

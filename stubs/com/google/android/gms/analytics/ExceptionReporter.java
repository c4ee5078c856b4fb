// Stand-in for Google Analytics' ExceptionReporter: logs an uncaught exception as a hit, then hands it to the previous handler.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", "exception");
        // With no parser set, this stub describes the exception as t.toString(). The library uses
        // its standard parser by default instead.
        hit.put("description", parser != null ? parser.getDescription(thread.getName(), t) : t.toString());
        tracker.send(hit);
        if (previous != null) previous.uncaughtException(thread, t);
    }
}

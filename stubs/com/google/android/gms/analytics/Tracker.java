// Stand-in for Google Analytics' Tracker: logs hits, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String id;
    private String screen;

    Tracker(String id) {
        this.id = id;
    }

    // Installs an ExceptionReporter before the current default handler.
    public void enableExceptionReporting(boolean enabled) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (enabled && !(current instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this, current));
        }
    }

    // Nothing is collected here.
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        screen = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", id + " [" + screen + "] " + hit);
    }
}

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

    // Exception reporting: installs an ExceptionReporter before the current default handler.
    public void a(boolean enabled) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (enabled && !(current instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this, current));
        }
    }

    // A collection option of the real tracker; nothing is collected here.
    public void c(boolean enabled) {
    }

    public void a(String screenName) {
        screen = screenName;
    }

    public void a(Map<String, String> hit) {
        Log.d("Analytics", id + " [" + screen + "] " + hit);
    }
}

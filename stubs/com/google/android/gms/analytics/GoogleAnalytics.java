// Stand-in for Google Analytics' entry point: hands out trackers that log hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        return new Tracker("config " + configResId);
    }
}

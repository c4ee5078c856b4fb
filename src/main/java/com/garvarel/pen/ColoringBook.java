/*
 * Sets up app-wide crash reporting and creates Google Analytics trackers lazily. At start-up, ACRA
 * is initialized from the class annotation. getTracker builds at most one Tracker per TrackerType
 * and caches it in a map. When it creates a tracker, it turns on exception reporting and installs
 * a custom parser on the default exception handler.
 */
package com.garvarel.pen;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import princess.coloring.book.kids.R;

import units.AnalyticsExceptionParser;

/**
 * Crash reports carry the listed fields and are offered through a dialog, which uses the dialog
 * string resources and lets the user add a comment.
 */
@ReportsCrashes(formKey = "",
        customReportContent = {ReportField.USER_COMMENT, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.DISPLAY, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.SHARED_PREFERENCES},
        mode = ReportingInteractionMode.DIALOG,
        // Toast
        resToastText = R.string.crash_toast_text,
        // Notification
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        // Dialog
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        mailTo = "support@coloring.example")
public class ColoringBook extends Application {

    private static final String TAG = ColoringBook.class.getSimpleName();
    // Cache keyed by tracker type; only getTracker reads or writes it, under the instance lock.
    HashMap<TrackerType, Tracker> trackers = new HashMap<ColoringBook.TrackerType, Tracker>();


    @Override
    public void onCreate() {
        // ACRA reads its settings from this class's annotation.
        ACRA.init(this);
        super.onCreate();

        // Loads the AsyncTask class at application start; a failure here is only logged and
        // start-up continues.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            Log.d("ColoringBook", "android.os.AsyncTask not found!");
            ignore.printStackTrace();
        }
    }

    // Synchronized so concurrent first calls for the same type cannot create and cache two
    // trackers.
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

        	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = null;
            // APP and ECOMMERCE get separate trackers built from the same property ID; GLOBAL is
            // configured from an XML resource.
            if (trackerId == TrackerType.APP_TRACKER || trackerId == TrackerType.ECOMMERCE_TRACKER) {
                tracker = analytics.newTracker("UA-XXXXXXXX-X");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            tracker.enableExceptionReporting(true);
            trackers.put(trackerId, tracker);
            // The parser is replaced only when the current default handler is an Analytics
            // ExceptionReporter.
            Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (exceptionHandler instanceof ExceptionReporter) {
                Log.d(TAG, "setting custom ExceptionParser");
                ((ExceptionReporter) exceptionHandler).setExceptionParser(
                        new AnalyticsExceptionParser(this));
            }
        }
        return trackers.get(trackerId);
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}

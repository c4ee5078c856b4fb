/*
 * Starts a download of the games list at most once a day, keeping the time of the last start in
 * private shared preferences.
 */
package units;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class MoreGamesUpdater {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final com.google.android.gms.analytics.Tracker tracker;

    public MoreGamesUpdater(Activity activity, com.google.android.gms.analytics.Tracker tracker) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("more_games", Context.MODE_PRIVATE);
        this.tracker = tracker;
    }

    public void refreshIfStale() {
        long now = System.currentTimeMillis();
        long lastUpdate = prefs.getLong("last_update", 0L);
        // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. With no stored value, 0 makes
        // the first call download.
        if (now > lastUpdate + 24 * 3600 * 1000) { // last update is more than a day old
            MoreGamesDownloader.createDownloader(activity, tracker).start();
            // The time is saved when the download starts, not when it ends, so the next one waits
            // a day whatever the result.
            prefs.edit().putLong("last_update", now).apply();
        }
    }
}

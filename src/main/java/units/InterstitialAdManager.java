/*
 * Decides when an interstitial may appear and shows it in an AdsDialog. shouldShowAd bumps the
 * shared AdCounter on every call and compares the count, the time since the last ad and the time
 * since start against AdSettings. It also checks that the ad is loaded and that ads are enabled.
 * The InterstitialManager and its listener are reapplied after each reload.
 */
package units;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

import app.billing.Market;

import princess.coloring.book.kids.R;

// Shows an interstitial ad once the call counter, the time since the last ad and the time since start
// all pass the limits in AdSettings and ads are enabled.

public class InterstitialAdManager {
    
    private Activity activity;
    /**
     * Stored so reloadAdIfNeeded can attach it again after each load.
     */
    private InterstitialListener adListener;
    /**
     * Static, so it is shared by every manager instance until its activity is destroyed. initAd
     * must run before reloadAdIfNeeded, setAdListener or shouldShowAd, or those calls hit a null.
     */
    private static InterstitialManager interstitialAd = null;
    private AdsDialog interstitialDialog;
    /**
     * Read once here, so a later change to the preference is not seen by this instance.
     */
    private boolean adsEnabled;
    private Market callback;

    public InterstitialAdManager(Activity activity, Market callback) {
        this.activity = activity;
        this.callback = callback;
        this.adListener = null;
        SecurePreferences prefs = new SecurePreferences(activity, activity.getString(R.string.secPreference), "YOUR_SECURE_PREFS_KEY", true);
        // Falls back to AdSettings.showAdsDefault when the preference has never been stored.
        this.adsEnabled = prefs.getBooleanById(R.string.coloringbook_key_show_ads, AdSettings.showAdsDefault);
    }

    public void initAd() {
        // An existing manager is reused across instances until its activity is destroyed.
        if (interstitialAd == null || interstitialAd.activity.isDestroyed()) {
            // An ad that was ready for a destroyed activity is loaded again for this one.
            boolean wasLoaded = interstitialAd != null && interstitialAd.isLoaded();
            interstitialAd = new InterstitialManager(activity);
            if (wasLoaded) interstitialAd.load();
        }
    }

    public void reloadAdIfNeeded() {
        // Loads again when the ad is not ready or has already been shown, then re-attaches the
        // stored listener.
        if (!interstitialAd.isLoaded() || interstitialAd.isShown()) {
            interstitialAd.load();
            if (adListener != null) {
                interstitialAd.interstitialAd.setAdListener(adListener);
            }
        }
    }

    public void setAdListener(InterstitialListener adListener) {
        this.adListener = adListener;
        this.interstitialAd.interstitialAd.setAdListener(this.adListener);
    }

    public static void resetAdCounter() {
        // Clears the count and the last-ad time, but the start time stays, so the startup delay is
        // never applied again.
        AdCounter.resetCounters();
    }
    
    public boolean shouldShowAd() {

        // Every call counts, even one that returns false. With a minimum count of 3, the first two
        // calls return false.
        AdCounter.incrementShowCount();
        long timeDelta = System.currentTimeMillis() - AdCounter.getLastAdTime();
        long startTimeDelta = System.currentTimeMillis() - AdCounter.getStartTime();

        Log.d("InterstitialAdManager", "counter = " + AdCounter.getShowCount());
        Log.d("InterstitialAdManager", "time delta: " + timeDelta);
        Log.d("InterstitialAdManager", "start time delta: " + startTimeDelta);
        Log.d("InterstitialAdManager", "ad loaded: " + interstitialAd.isLoaded());
        Log.d("InterstitialAdManager", "show ads: " + adsEnabled);

        boolean checkShowAd = false;

        // All five must hold; the deltas are in milliseconds.
        if (AdCounter.getShowCount() >= AdSettings.minAdCount.intValue()
                && timeDelta > AdSettings.minAdInterval.intValue()
                && startTimeDelta > AdSettings.minStartDelay.intValue()
                && interstitialAd.isLoaded()
                && adsEnabled
        ) {
            Log.d("InterstitialAdManager", "checkShowAd = true");
            checkShowAd = true;
        } else {
            Log.d("InterstitialAdManager", "checkShowAd = false");
            checkShowAd = false;
        }
        
        return checkShowAd;
    }

    public void showAd() {

        Log.d("InterstitialAdManager", "showAd");

        // Does not call shouldShowAd itself.
        interstitialDialog = new AdsDialog(this.activity, this.interstitialAd, callback);

        interstitialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                // Drops the dialog reference once the ad is dismissed.
                interstitialDialog = null;
            }
        });

        interstitialDialog.show();
    }

    /**
     * Has no members; it gives callers a listener type to pass to setAdListener.
     */
    public static abstract class InterstitialListener extends AdListener {
    }
}

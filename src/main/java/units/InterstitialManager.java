/*
 * Wraps a Google Mobile Ads interstitial for one activity. load creates the ad and requests it on
 * the UI thread. show displays it on the UI thread while ColoringBookActivity.showAds is set,
 * marks it shown, and sends an analytics event. Call load before show, because show uses the ad
 * and tracker that load assigns.
 */
package units;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.garvarel.pen.ColoringBook;
import com.garvarel.pen.ColoringBookActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialManager {

	Activity activity;
	public com.google.android.gms.ads.InterstitialAd interstitialAd;
	private boolean shown;
	private com.google.android.gms.analytics.Tracker tracker;

	public InterstitialManager(Activity activity) {
		Log.d("AdsFull", "__construct");
		this.activity = activity;
		this.shown = false;
		this.interstitialAd = null;
	}

	/**
	 * Each call replaces the previous ad object and clears shown.
	 */
	public void load() {
		this.tracker = ((ColoringBook) this.activity.getApplication()).getTracker(ColoringBook.TrackerType.APP_TRACKER);
		this.interstitialAd = new InterstitialAd(this.activity);
		this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		this.shown = false;
		Bundle bundle = new Bundle();
		AdRequest adRequest = new AdRequest.Builder().build();
		Log.d("adsfull", "create");
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				// adRequest is effectively final, which lets the anonymous Runnable capture it.
				InterstitialManager.this.interstitialAd.loadAd(adRequest);
			}
		});
	}

	public void show() {
		if (ColoringBookActivity.showAds) {
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					// shown is set after this call whether or not the ad had loaded; callers can
					// check isLoaded first.
					InterstitialManager.this.interstitialAd.show();
					InterstitialManager.this.shown = true;
					InterstitialManager.this.tracker.send(
							new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("adverts").setAction("main_menu_interstitial_shown").setLabel("interstitial_ad")
									.setValue(0L).build());
				}
			});
		}
	}

	public boolean isShown() {
		return this.shown;
	}

	public boolean isLoaded() {
		// Returns false before the first load, when there is no ad object yet.
		return this.interstitialAd != null ? this.interstitialAd.isLoaded() : false;
	}

}

// Stand-in for AdMob's InterstitialAd: loading makes it ready at once, showing reports it closed; no ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("InterstitialAd", "stand-in ad shown and closed: " + adUnitId);
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}

/*
 * Stand-in for Google Mobile Ads' interstitial: no ads are served here, so none is ever loaded
 * and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Stored only; the real class calls it back.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", adUnitId + " requested: " + request + " (no ads served)");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

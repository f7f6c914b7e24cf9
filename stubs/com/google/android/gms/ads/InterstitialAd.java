/* Stand-in for the Google Mobile Ads SDK (no ad network here): reaches no network and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** Loaded after loadAd; show() opens and closes it through its listener. */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Loaded at once here, whereas the SDK loads the ad over the network and only later.
        loaded = true;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}

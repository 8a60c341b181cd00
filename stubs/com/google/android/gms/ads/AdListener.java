// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve (and an ad service is
// not rebuilt here), so the app's code runs. It holds only what AdMobInterstitial uses.
package com.google.android.gms.ads;

/**
 * Callbacks for an ad's life; each does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}

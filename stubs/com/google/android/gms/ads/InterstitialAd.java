// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve (and an ad service is
// not rebuilt here), so the app's code runs. It holds only what AdMobInterstitial uses.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial that loads at once and, having no ad UI, closes once it has been on screen for
 * SHOWN_MS, as a person closes an ad after a while.
 */
public final class InterstitialAd {
    public static final long SHOWN_MS = 5000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Always loads at once without any network, unlike the SDK, which fetches an ad and can report
     * a failure to load.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * An ad is shown once, so it is no longer loaded afterwards.
     */
    public void show() {
        loaded = false;
        adListener.onAdOpened();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        }, SHOWN_MS);
    }
}

// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve (and an ad service is
// not rebuilt here), so the app's code runs. It holds only what AdMobInterstitial uses.
package com.google.ads.mediation.admob;

/**
 * The AdMob network; requests name it as the target of their network extras.
 */
public final class AdMobAdapter {
}

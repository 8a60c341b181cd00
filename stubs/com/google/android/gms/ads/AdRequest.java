// Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve (and an ad service is
// not rebuilt here), so the app's code runs. It holds only what AdMobInterstitial uses.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * A request for an ad. The stand-in serves every request alike, so it keeps none of its options.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Options are dropped here, unlike the SDK builder, which keeps them.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * No-op interstitial helper: it is disabled, never loaded and typed NONE. Load and show return
 * false without using the activity, and release is empty.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;

final public class NullInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean load(Activity activity) {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected void release() {
    }
}

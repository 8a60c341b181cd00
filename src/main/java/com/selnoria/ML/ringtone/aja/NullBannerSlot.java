/*
 * No-op banner slot: isEnabled is false, getAdType gives NONE, and attach and loadInto always
 * return false, so no banner view is added.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final public class NullBannerSlot extends BannerHelperBase {
    @Override
    public boolean attach(Activity activity, ViewGroup container, int position) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean loadInto(Activity activity, View container) {
        return false;
    }

    @Override
    protected int getAdType() {
        return AdType.NONE;
    }
}

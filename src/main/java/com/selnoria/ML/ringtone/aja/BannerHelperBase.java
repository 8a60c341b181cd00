/*
 * Abstract base for banner helpers. A subclass decides whether banners are on, loads one into a
 * view, reports its ad type, and attaches the result to a container at a child position.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers.
 */
public abstract class BannerHelperBase {
    /**
     * Puts the banner into the container at the given child position; false when nothing was
     * attached.
     */
    public abstract boolean attach(Activity activity, ViewGroup container, int position);

    protected abstract boolean isEnabled();

    protected abstract boolean loadInto(Activity activity, View container);

    protected abstract int getAdType();
}

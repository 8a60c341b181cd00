/*
 * Passes each screen's ad slot to one shared banner helper. It also remembers the activity and
 * slot through weak references, so refresh can attach the banner to them again without the screen
 * calling back. The two references are replaced together on every loadContentAd, so refresh always
 * works on the latest pair.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts the app's banner into the screens' contentAdLayout slot. This app has banners disabled.
 */
final public class AdsHelper {
    private static final BannerHelperBase bannerHelper = new NullBannerHelper();

    // Weak, so the last slot does not keep a finished activity alive.
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> lastSlot = new WeakReference<>(null);

    /**
     * The layout is null when the screen has no contentAdLayout.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        lastActivity = new WeakReference<>(activity);
        lastSlot = new WeakReference<>(contentAdLayout);
        bannerHelper.attach(activity, contentAdLayout, 0);
    }

    /**
     * Attaches the banner again to the last slot given to loadContentAd.
     */
    public static void refresh() {
        // Either reference may already be cleared, and then the helper receives null for it. The
        // third argument is the same 0 that loadContentAd passes.
        bannerHelper.attach(lastActivity.get(), lastSlot.get(), 0);
    }

    /**
     * No consent for personalized ads is ever asked, so ads stay non-personalized.
     */
    public static boolean canShowPersonalizedAds() {
        return false;
    }
}

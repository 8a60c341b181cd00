/*
 * Wraps a Google Mobile Ads interstitial as one ad type behind InterstitialHelperBase: load
 * creates an ad for the stored unit id and requests it, and show displays it once it reports
 * loaded. Around display it works with AudioService through static fields shared on
 * InterstitialHelperBase. Show asks the service to pause playback and records the showing context,
 * and the close callback resumes any paused item and clears that state. Load must come before
 * show. A failed load or a closed ad drops the ad object, so another load is needed before the
 * next show.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class AdMobInterstitial extends InterstitialHelperBase {

    /**
     * A fresh request is built on every load; each listed ID is registered as a test device so
     * those devices receive test ads.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adRequest.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        List<String> unitTestDevices = new ArrayList<>();
        unitTestDevices.add("C3A07D917FB812C0D983BB0E8D5D9AF5");
        unitTestDevices.add("54ECB63777CA3A9837821C6F65597541");
        unitTestDevices.add("39AC1E0681DF6192A1296E1C7D59C841");
        unitTestDevices.add("EE6ADD045A3DB3B101625D6445959A80");
        unitTestDevices.add("62D023E4E59CB4BA182D1FE9D285D0E5");
        unitTestDevices.add("227AC149C3E11155016989EEA03C7765");
        unitTestDevices.add("40D0E80D3564CD8BAB1502DD480FCC84");
        unitTestDevices.add("E478379C828DDE4B9ED70FA2DF3EA108");
        unitTestDevices.add("C51A0605F37ACDBBE2B50644DF698F1B");
        // The helper adds each ID to this same builder and hands it back.
        adRequest = addTestDevices(adRequest, unitTestDevices);

        String[] testDeviceIds = "".split("\\s*,\\s*");
        if (!"".isEmpty()) {
            List<String> testDeviceIdList = !"".isEmpty() ? Arrays.asList(testDeviceIds) : new ArrayList<String>();
            adRequest = addTestDevices(adRequest, testDeviceIdList);
        }

        // Without permission for personalized ads, ask AdMob for non-personalized ones
        if (!AdsHelper.canShowPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The extras are keyed to the AdMob adapter class, so only that network reads the npa
            // flag.
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequest.build();
    }

    /**
     * Returns the builder untouched when it is null or the list is empty. Otherwise each ID is
     * added in list order, with duplicates passed through as they are.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequest, List<String> testDeviceIdList) {
        if (null != adRequest && !testDeviceIdList.isEmpty()) {
            for (int i = 0; i < testDeviceIdList.size(); i++) {
                adRequest.addTestDevice(testDeviceIdList.get(i));
            }
        }
        return adRequest;
    }

    /**
     * Only stores the unit id; no ad object exists until load runs.
     */
    public AdMobInterstitial(String interstitialUnitId) {
        adUnitId = interstitialUnitId;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected int getAdType() {
        return AdType.ADMOB;
    }

    @Override
    protected boolean load(Activity activity) {
        return initializeInterstitial(activity);
    }

    @Override
    protected boolean show(Activity activity) {
        return showInterstitial(activity);
    }

    @Override
    protected boolean isLoaded() {
        // False both before any load and after a failure or close, since those paths null the
        // field.
        return null != interstitialAd && interstitialAd.isLoaded();
    }

    @Override
    protected void release() {
        // Only the reference is dropped here; discard below does the same.
        if (null != interstitialAd) {
            interstitialAd = null;
        }
    }

    @Override
    protected void discard() {
        if (null != interstitialAd) {
            interstitialAd = null;
        }
    }

    /**
     * Returns false only for a null activity. True means a request was issued, not that an ad
     * loaded, because the outcome arrives later through the listener. The application context
     * keeps the ad from holding on to the activity.
     */
    private boolean initializeInterstitial(final Activity activity) {
        if (null == activity) {
            return false;
        }

        // Each call replaces any earlier ad, so one that is loaded but not yet shown is dropped.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        if (null == interstitialAd) {
            return false;
        }

        // A just-created ad has not loaded yet, so this branch runs on every call.
        if (!interstitialAd.isLoaded()) {
            final AdRequest adRequest = buildAdRequest();

            // Set the ad listener to trigger callbacks.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Clearing the field makes isLoaded false, so callers must load again before
                    // showing.
                    interstitialAd = null;
                    notifyInterstitialFailed();
                }

                @Override
                public void onAdClosed() {
                    interstitialAd = null;
                    Context context = InterstitialHelperBase.showingContext;
                    // Only when show found the audio service does onStarting get undone here and
                    // paused audio get resumed.
                    if (context != null && InterstitialHelperBase.audioServiceRunning) {
                        InterstitialHelperBase.onFinished(context);
                        // Resume the audio that was paused while the ad was shown
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            // Asks AudioService to resume the item paused for the ad. The field is
                            // then cleared so a later close cannot resume it twice.
                            Intent intent = new Intent("com.selnoria.ML.ringtone.aja.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            // With no paused item to resume, only the showing flag is reset.
                            InterstitialHelperBase.isMyIntensitialShowing = false;
                        }
                    }
                    // Cleared on every close, whether or not audio was involved.
                    InterstitialHelperBase.showingContext = null;
                    notifyInterstitialClosed();
                }

                @Override
                public void onAdOpened() {
                }
            });

            interstitialAd.loadAd(adRequest);
        }

        return true;
    }

    private boolean showInterstitial(Activity activity) {
        // Returns false without touching any shared state when no ad is loaded.
        if (null != interstitialAd && interstitialAd.isLoaded()) {
            showingContext = activity;
            InterstitialHelperBase.onStarting(activity);
            InterstitialHelperBase.isMyIntensitialShowing = true;
            // startService returns null when no matching service exists, so this flag records
            // whether the pause request reached AudioService.
            audioServiceRunning = null != activity.startService(new Intent("com.selnoria.ML.ringtone.aja.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class));
            // Without the service, the shared showing state set above is rolled back at once, yet
            // the ad is still shown.
            if (!audioServiceRunning) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                showingContext = null;
                InterstitialHelperBase.isMyIntensitialShowing = false;
                InterstitialHelperBase.onFinished(activity);
            }
            interstitialAd.show();

            return true;
        }
        return false;
    }

    /**
     * Package-private. Load sets it; close, failure, release and discard clear it.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;
}

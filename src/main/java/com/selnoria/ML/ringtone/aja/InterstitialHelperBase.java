/*
 * Abstract base for interstitial helpers, plus static bookkeeping shared by all of them while an
 * ad is on screen. onStarting registers a receiver for the audio service's STATE_CHANGED
 * broadcasts, and the receiver records the item whenever the reported state is Paused. onFinished
 * unregisters that same receiver, so it must come after onStarting. Subclasses supply loading,
 * showing, release and the enabled and type queries.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base of the interstitial helpers. The statics hold the state of the ad on screen, during which
 * the audio is paused.
 */
public abstract class InterstitialHelperBase {

    /** The activity showing the ad; null when no ad is shown. */
    static Context showingContext;
    /** Whether the pause request reached AudioService when the ad was shown. */
    static boolean audioServiceRunning;
    /** The item AudioService paused for the ad; resumed when the ad closes. */
    static AudioItem pausedAudioItem;
    static boolean isMyIntensitialShowing;

    /**
     * Held so onFinished can unregister the same instance; it is null between onFinished and the
     * next onStarting.
     */
    private static BroadcastReceiver stateReceiver;

    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    protected abstract void release();

    /**
     * Drops the loaded ad. Helpers that hold none have nothing to drop.
     */
    protected void discard() {
    }

    /**
     * Starts listening for AudioService's state broadcasts and records the item it pauses.
     */
    static void onStarting(Activity activity) {
        // Only Paused broadcasts update pausedAudioItem; other states leave the last recorded item
        // in place.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The STATE extra is compared with the enum constant's name, so the sender must
                // put PlaybackState names.
                if (PlaybackState.Paused.name().equals(intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.STATE"))) {
                    pausedAudioItem = intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_ITEM");
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context, so the activity may go before the ad closes.
        Context appContext = activity.getApplicationContext();
        // From Android 13 the export flag can be passed. NOT_EXPORTED keeps other apps from
        // delivering STATE_CHANGED to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Stops listening for the state broadcasts.
     */
    static void onFinished(Context context) {
        // This goes through the application context because onStarting registered the receiver
        // there.
        context.getApplicationContext().unregisterReceiver(stateReceiver);
        stateReceiver = null;
    }

    /**
     * Nothing in the app waits on a requested ad, so there is no one to tell.
     */
    protected void notifyInterstitialFailed() {
    }

    /**
     * Nothing in the app waits on a requested ad, so there is no one to tell.
     */
    protected void notifyInterstitialClosed() {
    }
}

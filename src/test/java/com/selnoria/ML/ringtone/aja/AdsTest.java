/*
 * Before each test the screen is opened, its first list row is clicked to play a sound, and the
 * queued services are run. The tests check four things. A shown interstitial pauses playback and
 * its close resumes only a sound that the show paused. Showing while the audio service is disabled
 * leaves no show state and no extra receivers. The content ad slot stays empty on each screen and
 * after a restart. The store link opens the market URI only when some app resolves it.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The interstitial helper with the ad-service stand-in, the screens' banner slot, and the store link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ServiceLookup.class)
public class AdsTest {
	private Host host;
	private Activity screen;

	@Before
	public void playASound() throws IOException {
		Host.registerSounds();
		host = new Host();
		screen = host.start(Audio345364.class);
		idle(100);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.runServices();
	}

	/**
	 * Advances the paused main looper's clock by ms, running every task posted within that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Creates and loads a new interstitial and runs services so the load completes; both asserts
	 * stop a test early if loading fails.
	 */
	private AdMobInterstitial loadedAd() {
		AdMobInterstitial ad = new AdMobInterstitial("unit");
		assertTrue(ad.load(screen));
		host.runServices();
		assertTrue(ad.isLoaded());
		return ad;
	}

	@Test
	public void interstitialPausesThePlayingSoundAndResumesItOnceOnClose() {
		// The current item and the receiver count are captured before the show so they can be
		// compared after it closes.
		AudioItem sound = host.playback.getCurrentItem();
		int receivers = shadowOf(host.app).getRegisteredReceivers().size();
		AdMobInterstitial ad = loadedAd();
		assertTrue(ad.show(screen));
		host.runServices();
		assertTrue(host.playback.isPaused());
		assertTrue(sound.isSameAs(InterstitialHelperBase.pausedAudioItem));

		// After SHOWN_MS the ad has closed: the sound plays again, the ad is no longer loaded, the
		// showing context is cleared and the receiver count is back to its value before the show.
		idle(InterstitialAd.SHOWN_MS);
		host.runServices();
		assertTrue(host.playback.isPlaying());
		assertFalse(ad.isLoaded());
		assertNull(InterstitialHelperBase.showingContext);
		assertEquals(receivers, shadowOf(host.app).getRegisteredReceivers().size());

		// A sound the user paused is not resumed by the next ad's close.
		screen.findViewById(R.id.pause).performClick();
		host.runServices();
		// A second ad is needed because the first one is no longer loaded after its close.
		assertTrue(loadedAd().show(screen));
		host.runServices();
		idle(InterstitialAd.SHOWN_MS);
		host.runServices();
		assertTrue(host.playback.isPaused());
	}

	@Test
	public void interstitialWithNoAudioServiceUndoesTheShowStateAtOnce() {
		// Disables AudioService so that the helper finds no audio service when it shows the ad.
		host.app.getPackageManager().setComponentEnabledSetting(new ComponentName(host.app, AudioService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		int receivers = shadowOf(host.app).getRegisteredReceivers().size();
		assertTrue(loadedAd().show(screen));
		// With no service, the flags and the context are already cleared when show returns, not at
		// close time.
		assertFalse(InterstitialHelperBase.audioServiceRunning);
		assertFalse(InterstitialHelperBase.isMyIntensitialShowing);
		assertNull(InterstitialHelperBase.showingContext);
		assertEquals(receivers, shadowOf(host.app).getRegisteredReceivers().size());
		// Even after the close delay has passed, no service start has been queued.
		idle(InterstitialAd.SHOWN_MS);
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void contentAdSlotStaysEmptyOnEachScreenAndAfterARestart() {
		// Each screen is launched as the launcher would launch it, then paused, stopped and
		// restarted, so the slot is checked both before and after a restart.
		for (Class<? extends Activity> type : List.of(Audio345364.class, Audio345374.class, Audio345378.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type)).setup();
			host.runServices();
			idle(100);
			LinearLayout slot = controller.get().findViewById(R.id.contentAdLayout);
			assertEquals(0, slot.getChildCount());
			controller.pause().stop().restart().start().resume();
			host.runServices();
			assertEquals(0, slot.getChildCount());
		}
	}

	@Test
	public void storeLinkOpensPlayWhenAnAppTakesItAndTheWebLinkOtherwise() {
		// With checkActivities(true), startActivity fails unless some activity resolves the
		// intent, which is what makes the fallback order testable.
		shadowOf(host.app).checkActivities(true);
		String subLink = host.app.getString(R.string.Market259373_sublink);
		Uri web = Uri.parse("http://play.google.com/store/apps/" + subLink);
		Uri market = Uri.parse("market://" + subLink);
		// At first only a browser resolves the web link, so runIntent must open the web URI.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web),
				ShadowResolveInfo.newResolveInfo("browser", "browser.app"));
		new Market259373().runIntent(host.app);
		assertEquals(web, shadowOf(host.app).getNextStartedActivity().getData());

		// Once a store app resolves the market URI, runIntent chooses that URI over the web link.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market),
				ShadowResolveInfo.newResolveInfo("store", "store.app"));
		new Market259373().runIntent(host.app);
		assertEquals(market, shadowOf(host.app).getNextStartedActivity().getData());
		// Each runIntent started exactly one activity, so none is left in the queue.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
}

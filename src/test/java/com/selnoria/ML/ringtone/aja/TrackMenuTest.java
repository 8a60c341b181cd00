/*
 * Drives each screen's long-press menu through onContextItemSelected with fake items whose group
 * picks the action and whose id picks the track, then runs the host's services and checks playback
 * or the cache. Groups 14 to 18 act on playback of tracks 0 and 1, while groups 11, 12 and 19 go
 * to the cache service.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;

/**
 * The long-press menu groups 11 to 19 of each screen, as Android hands the screen such an item:
 * its id is the track's position.
 */
public class TrackMenuTest extends ScreenTest {
	/**
	 * Prefix of the action and extra keys in the intents sent to the cache service.
	 */
	private static final String P = "com.selnoria.ML.ringtone.aja.";

	public TrackMenuTest(Class<? extends Activity> screenClass) {
		super(screenClass);
	}

	@Before
	public void startScreen() throws IOException {
		Host.registerSounds();
		host = new Host();
		screen = host.start(screenClass);
	}

	private void choose(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		// A false return, meaning the screen left the item unhandled, fails the test here.
		assertTrue(screen.onContextItemSelected(item));
	}

	@Test
	public void playPauseStopAndClearStateActOnTheChosenTrack() {
		String[] titles = array("titles");
		choose(14, 1);
		host.runServices();
		assertEquals(titles[1], playing());
		// Group 16 on track 0 while track 1 plays leaves track 1 playing, and on track 1 it pauses
		// it.
		choose(16, 0);
		host.runServices();
		assertEquals(titles[1], playing());
		choose(16, 1);
		host.runServices();
		assertTrue(host.playback.isPaused());
		choose(15, 1);
		host.runServices();
		assertEquals(titles[1], playing());
		choose(17, 1);
		host.runServices();
		assertTrue(host.playback.isIdle());
		// Track 0 is started before group 18, which must still leave playback idle.
		choose(14, 0);
		host.runServices();
		choose(18, 0);
		host.runServices();
		assertTrue(host.playback.isIdle());
	}

	@Test
	public void downloadAsksTheCacheServiceForRemoteFilesAndDeleteRemovesACachedOne() throws Exception {
		String[] files = array("files");
		String[] types = array("types");
		for (int i = 0; i < files.length; i++) {
			for (int group : new int[] {11, 12}) {
				choose(group, i);
				// Not delivered: the remote files are on an outside host.
				Intent intent = shadowOf(host.app).getNextStartedService();
				if (types[i].equals("file")) {
					assertEquals(P + "AudioCache.action.DOWNLOAD", intent.getAction());
					assertEquals(files[i], intent.getStringExtra(P + "extra.FROM_URI"));
					// The default is the opposite of the expected value, so a missing extra fails
					// for both group 11 and group 12.
					assertEquals(group == 11, intent.getBooleanExtra(P + "extra.AUTOPLAY", group != 11));
				} else {
					assertNull(intent);
				}
			}
		}

		AudioCacheService cache = host.service(AudioCacheService.class);
		File file = new File(screen.getCacheDir(), files[0]);
		assertTrue(file.createNewFile());
		// Marks files[0] as cached at a real file, so group 19 has a copy to delete.
		cache.setItemPath(files[0], file.getPath());
		cache.setItemFlag(files[0], true);
		choose(19, 0);
		// The deletion runs through the service, so services run until the entry is no longer
		// cached.
		host.runServicesUntil(() -> !cache.isCached(files[0]));
		assertFalse(file.exists());
		assertEquals(CacheItem.Status.READY, cache.getItemStatus(files[0]));
	}
}

/*
 * Tests each screen's options menu entries: share, stop, repeat mode and go-to-current-track.
 * Every choice rebuilds the menu, performs the entry and then runs the services, so the checks see
 * the playback service's and the screen's state after the action. The repeat mode stored in the
 * preferences before the screen starts is the one the menu should show checked.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * The entries of each screen's options menu, chosen from the menu the screen built.
 */
public class OptionsMenuTest extends ScreenTest {
	private String[] titles;

	public OptionsMenuTest(Class<? extends Activity> screenClass) {
		super(screenClass);
	}

	@Before
	public void createHost() throws IOException {
		Host.registerSounds();
		// registerSounds comes first so the host's MediaPlayer can open every listed sound.
		host = new Host();
		// The repeat mode a person chose on an earlier visit.
		host.app.getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
	}

	private void startScreen() {
		screen = host.start(screenClass);
		titles = array("titles");
	}

	private Menu menu() {
		// Invalidated so the menu is rebuilt and shows the current checks before it is read.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getOptionsMenu();
	}

	private void choose(int id) {
		menu().performIdentifierAction(id, 0);
		host.runServices();
	}

	private String shared() {
		choose(R.id.share);
		// Share starts an ACTION_SEND activity, and its text names what is shared.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsThePlayingTrackElseTheSelectedOneElseTheApp() {
		// The service holds the playlist of the screen started first, so this one keeps its own.
		host.start(screenClass == Audio345364.class ? Audio345374.class : Audio345364.class);
		startScreen();
		// Nothing is playing or selected yet, so the app's name is shared.
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());
		screen.findViewById(R.id.next).performClick();
		host.runServices();
		// next only selects the first row here, and that row's title is shared.
		assertEquals(screen.getString(R.string.listening_to, titles[0]), shared());
		tapRow(1);
		assertEquals(screen.getString(R.string.listening_to, titles[1]), shared());
	}

	@Test
	public void stopStopsTheService() {
		startScreen();
		tapRow(0);
		choose(R.id.stop);
		assertTrue(host.playback.isIdle());
	}

	@Test
	public void repeatSubmenuChecksTheStoredModeAndAppliesTheChosenOne() {
		startScreen();
		// The stored ONE_TRACK shows as the single-track entry checked.
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		tapRow(0);
		choose(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.playback.getRepeatMode());
		// The chosen mode reaches the playback service and is also stored for the next visit.
		assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		startScreen();
		choose(R.id.goto_current_track);
		// With nothing playing, the entry only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}

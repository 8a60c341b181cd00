/*
 * Checks how Audio345378's playlist goes through Audio345378_PlaylistManager: the Refresh entry
 * starts an EXPAND intent and shows a spinner until the manager's service has run, and the
 * screen's start, stop and restart send LOAD, SAVE or EXPAND, or nothing, depending on the status
 * the manager keeps in its SharedPreferences. Tests read the started intents from the shadow
 * application before Host delivers them with runServices, and set the manager's status by writing
 * the preferences directly.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/**
 * Audio345378 lists a remote sound, so its playlist goes through Audio345378_PlaylistManager: the
 * Refresh entry, and what the screen does with the manager's status when it starts, stops and
 * restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
	/**
	 * Both the prefix of the manager's actions and the name of the SharedPreferences file holding
	 * its status.
	 */
	private static final String MANAGER = "com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager";
	private static final String EXTRA = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.";

	private Host host;

	@Before
	public void createHost() {
		host = new Host();
	}

	private static Menu menu(Activity screen) {
		// The options menu is created through the main looper, so that work has to run before the
		// menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getOptionsMenu();
	}

	private String nextStartedAction() {
		// peek leaves the intent queued, so a later runServices still delivers it; the prefix is
		// cut off to leave "SAVE", "LOAD" or "EXPAND", and null means nothing was started.
		Intent intent = shadowOf(host.app).peekNextStartedService();
		return intent != null ? intent.getAction().replace(MANAGER + ".action.", "") : null;
	}

	private void storeManagerStatus(PlaylistStatus status) {
		// commit writes at once, so the stored status is in place before the next screen start
		// reads it.
		host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status.name()).commit();
	}

	@Test
	public void refreshExpandsThePlaylistAgainUnderASpinner() {
		Activity screen = host.start(Audio345378.class);
		Menu menu = menu(screen);
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertFalse(screen.getPreferences(0).contains("listIndex"));
		menu.performIdentifierAction(R.id.refresh, 0);
		// Refresh stores listIndex in the screen's own preferences, which do not hold it before.
		assertTrue(screen.getPreferences(0).contains("listIndex"));
		assertTrue(refresh.isActionViewExpanded());
		Intent expand = shadowOf(host.app).peekNextStartedService();
		assertEquals(MANAGER + ".action.EXPAND", expand.getAction());
		assertEquals(R.array.Audio345378_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
		assertEquals(R.array.Audio345378_track_titles, expand.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
		assertEquals(R.array.Audio345378_track_descriptions, expand.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
		assertEquals(R.array.Audio345378_track_types, expand.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
		assertTrue(expand.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
		// Starting the service only queued the intent, so the manager's playlist stays empty until
		// runServices.
		assertEquals(0, Audio345378_PlaylistManager.getCurrentPlaylist().size());

		host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		Playlist expanded = Audio345378_PlaylistManager.getCurrentPlaylist();
		AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// The adapter shows the very item objects of the manager's expanded playlist.
		assertSame(expanded.getItem(3), rows.getItem(3));

		menu.performIdentifierAction(R.id.refresh, 0);
		// Nothing is left for the manager to expand, so it reports ERROR_EXPANDING.
		Audio345378_PlaylistManager.setCurrentPlaylist(null);
		host.runServices();
		// The spinner collapses on a failed expansion as well as on a finished one.
		assertFalse(refresh.isActionViewExpanded());

		// Audio345364 does not go through the manager, so its menu has no Refresh entry.
		assertNull(menu(host.start(Audio345364.class)).findItem(R.id.refresh));
	}

	@Test
	public void refreshWhileASoundPlaysKeepsItsRowCurrentAndNextPlaysTheOneAfterIt() throws IOException {
		// Lets the MediaPlayer open the row's sound when it is tapped.
		Host.registerSounds();
		Activity screen = host.start(Audio345378.class);
		RecyclerView rows = screen.findViewById(R.id.recycler);
		rows.getChildAt(2).performClick();
		host.runServices();
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		host.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After refreshing, the row that was playing is still the activated one.
		assertTrue(rows.getChildAt(2).isActivated());
		screen.findViewById(R.id.next).performClick();
		host.runServices();
		assertEquals("Siren", host.playback.getCurrentItem().title);
	}

	@Test
	public void aScreenStartedWhileItsManagerIsBusyStartsNoSecondLoad() {
		storeManagerStatus(PlaylistStatus.LOADING);
		host.start(Audio345378.class);
		// With LOADING stored, the screen's start leaves the status as it was.
		assertEquals(PlaylistStatus.LOADING, Audio345378_PlaylistManager.readStatus(host.app));

		storeManagerStatus(PlaylistStatus.EXPANDING);
		Activity screen = host.start(Audio345378.class);
		assertEquals(PlaylistStatus.EXPANDING, Audio345378_PlaylistManager.readStatus(host.app));
		// With EXPANDING stored, the new screen shows the spinner for the expansion already in
		// progress.
		assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void stopSavesAndRestartReloadsOrReexpandsByTheManagersStatus() {
		ActivityController<? extends Activity> screen = host.launch(Audio345378.class);
		screen.pause().stop();
		// Stopping the screen sends SAVE, and running it leaves SAVED as the status.
		assertEquals("SAVE", nextStartedAction());
		host.runServices();
		assertEquals(PlaylistStatus.SAVED, Audio345378_PlaylistManager.readStatus(host.app));
		AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
		Object shown = rows.getItem(0);
		screen.restart();
		// After SAVED, restarting sends LOAD, and the rows then hold the loaded playlist's items
		// instead of the earlier ones.
		assertEquals("LOAD", nextStartedAction());
		host.runServices();
		assertNotSame(shown, rows.getItem(0));
		assertSame(Audio345378_PlaylistManager.getCurrentPlaylist().getItem(0), rows.getItem(0));

		storeManagerStatus(PlaylistStatus.EXPANDING);
		screen.pause().stop();
		// Stopping while EXPANDING sends no SAVE.
		assertNull(nextStartedAction());
		storeManagerStatus(PlaylistStatus.EXPANDED);
		screen.restart();
		// A stored EXPANDED makes the restart expand again instead of loading.
		assertEquals("EXPAND", nextStartedAction());
	}
}

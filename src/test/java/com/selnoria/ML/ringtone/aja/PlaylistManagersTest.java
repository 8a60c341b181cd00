/*
 * Drives each playlist manager class only through reflection and intents. The static get/set
 * accessors seed or read the playlist the manager holds, and startService queues EXPAND, SAVE,
 * LOAD and CANCEL intents. run() then lets the host execute the services and turns each broadcast
 * sent meanwhile into a short string to compare. Tests set the manager's static playlist
 * themselves, since it belongs to the class and not to the fresh Host each test creates. Saves and
 * loads all use one file name in the app's private files.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The five playlist managers, each started by intent as the screens start them and expanding a
 * screen's playlist; the two managers without a screen take another screen's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/** Each manager, the screen whose playlist it expands, and the word in its playlist accessors. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Rows are {manager, screen, accessor word}. The first and fifth rows share the screen
		// Audio345378, and the second and third share Audio345364, so the resources come from the
		// screen column and not from the manager's name.
		return Arrays.asList(new Object[][] {{"Audio345346", "Audio345378", "Current"}, {"Audio345357", "Audio345364", "Loaded"},
				{"Audio345364", "Audio345364", "Loaded"}, {"Audio345374", "Audio345374", "Current"},
				{"Audio345378", "Audio345378", "Current"}});
	}

	/**
	 * The stale and unreadable cases rewrite this same file through getFileStreamPath.
	 */
	private static final String FILE = "test_playlist.json";
	/**
	 * Prefix of every extra key, both in the intents sent and in the broadcasts read; names such
	 * as FILENAME, STATUS or PLAYLIST_ID are appended to it.
	 */
	private static final String EXTRA = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.";

	private final Class<?> manager;
	private final String screen;
	private final String accessor;
	private Host host;

	public PlaylistManagersTest(String manager, String screen, String accessor) throws ClassNotFoundException {
		// The class name is the manager name plus a suffix, so "Audio345357" gives
		// Audio345357_PlaylistManager; if no such class exists, this row fails in its constructor.
		this.manager = Class.forName("com.selnoria.ML.ringtone.aja." + manager + "_PlaylistManager");
		this.screen = screen;
		this.accessor = accessor;
	}

	@Before
	public void createHost() {
		host = new Host();
	}

	private Playlist current() throws ReflectiveOperationException {
		// Static accessor called with a null receiver, so the name is getCurrentPlaylist or
		// getLoadedPlaylist depending on the accessor word.
		return (Playlist) manager.getDeclaredMethod("get" + accessor + "Playlist").invoke(null);
	}

	private void setCurrent(Playlist playlist) throws ReflectiveOperationException {
		manager.getDeclaredMethod("set" + accessor + "Playlist", Playlist.class).invoke(null, playlist);
	}

	private PlaylistStatus status() throws ReflectiveOperationException {
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, host.app);
	}

	/** The playlist a screen hands over before EXPAND: its properties without tracks. */
	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// Only the id is set, so build() gives a playlist with no tracks, and EXPAND must fill
		// them from the screen's arrays.
		expander.id = screen + "/playlist";
		return expander.build();
	}

	private Intent intent(String action) {
		// The underscore in the class name becomes a dot, so Audio345346_PlaylistManager gives the
		// action "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.action.EXPAND"; the
		// explicit class also targets the manager.
		return new Intent("com.selnoria.ML.ringtone.aja." + manager.getSimpleName().replace('_', '.') + ".action." + action,
				null, host.app, manager);
	}

	private Intent withFile(Intent intent) {
		return intent.putExtra(EXTRA + "FILENAME", FILE);
	}

	private int array(String name) {
		// Looks up an array resource such as "Audio345364_track_titles"; getIdentifier gives 0
		// when no such resource exists.
		return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
	}

	private Intent expand() {
		// All four ids belong to the same screen, so each expanded track takes its file, title,
		// description and type from the same index of each array.
		return withFile(intent("EXPAND")).putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
	}

	/** Starts the intents, lets the manager handle them and returns what it broadcast meanwhile. */
	private List<String> run(Intent... intents) {
		// Clearing first makes the returned list hold only the broadcasts of this call.
		shadowOf(host.app).clearBroadcastIntents();
		for (Intent intent : intents) {
			// Every intent is queued before any of them runs, so the manager sees them in this
			// order; the cancel test depends on that.
			host.app.startService(intent);
		}
		host.runServices();
		List<String> sent = new ArrayList<>();
		for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
			// The greedy pattern removes everything up to the last dot, so an action ending in
			// ".PLAYLIST_NOT_LOADED" with a STATUS of "STALE" becomes "PLAYLIST_NOT_LOADED STALE";
			// STATUS comes before PLAYLIST_ID when a broadcast carries both.
			String text = broadcast.getAction().replaceFirst(".*\\.", "");
			for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
				if (broadcast.hasExtra(EXTRA + extra)) {
					text += " " + broadcast.getStringExtra(EXTRA + extra);
				}
			}
			sent.add(text);
		}
		return sent;
	}

	@Test
	public void expandSaveAndLoadBringTheWholePlaylistBack() throws Exception {
		Playlist handedOver = screenPlaylist();
		setCurrent(handedOver);
		// The expansion is reported first, carrying the playlist id, and the save second.
		assertEquals(List.of("PLAYLIST_EXPANDED " + handedOver.id, "PLAYLIST_SAVED"),
				run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = current();
		String[] titles = host.app.getResources().getStringArray(array("titles"));
		// The expanded playlist has one track per title, the last title sits at the last index,
		// and the folder is the screen name.
		assertEquals(titles.length, expanded.size());
		assertEquals(titles[titles.length - 1], expanded.getItem(titles.length - 1).title);
		assertEquals(screen, expanded.folder);

		// Changes made after expanding, to the playlist and to its first track, must reach the
		// file through the plain SAVE below.
		expanded.title = "Alarms";
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.getItem(0).album = "Album";
		expanded.getItem(0).artist = "Artist";
		expanded.getItem(0).year = "2024";
		assertEquals(List.of("PLAYLIST_SAVED"), run(withFile(intent("SAVE"))));
		// Clearing the current playlist shows that LOAD builds it from the file.
		setCurrent(null);
		assertEquals(List.of("PLAYLIST_LOADED"), run(withFile(intent("LOAD"))));
		// A successful load leaves the status FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, status());
		assertNotSame(expanded, current());
		// A different object with equal field strings shows that every public field of the
		// playlist and its tracks came back through the file.
		assertEquals(fields(expanded), fields(current()));
	}

	/** The public fields of the playlist and of each of its tracks. */
	private static List<String> fields(Playlist playlist) throws IllegalAccessException {
		// The playlist comes first and then its tracks in index order, so tracks that come back in
		// another order show up as a mismatch.
		List<Object> parts = new ArrayList<>(List.of(playlist));
		for (int i = 0; i < playlist.size(); i++) {
			parts.add(playlist.getItem(i));
		}
		List<String> fields = new ArrayList<>();
		for (Object part : parts) {
			// getFields returns only public fields, inherited ones included, and the values are
			// compared by their string form.
			for (Field field : part.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fields.add(field.getName() + "=" + field.get(part));
				}
			}
		}
		return fields;
	}

	@Test
	public void loadTellsAStaleAMissingAndAnUnreadableFileApart() throws Exception {
		// Nothing has been saved yet in this fresh host, so the first LOAD reports NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(withFile(intent("LOAD"))));

		Playlist playlist = screenPlaylist();
		setCurrent(playlist);
		run(withFile(intent("SAVE")));
		File file = host.app.getFileStreamPath(FILE);
		// The file is backdated by 25L * 60 * 60 * 1000 = 90,000,000 ms, which is 25 hours, and
		// the default age limit rejects it; a MAX_AGE_MILLISECS of 0 then lets the same file load.
		file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(withFile(intent("LOAD"))));
		assertEquals(List.of("PLAYLIST_LOADED"), run(withFile(intent("LOAD"))
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

		// The load above replaced the current playlist, so it is seeded again to check that a
		// failed load keeps it.
		setCurrent(playlist);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A JSON array left open cannot be parsed, and that failure must be reported apart
			// from a missing or a stale file.
			out.write("{\"items\": [".getBytes());
		}
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(withFile(intent("LOAD"))));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertSame(playlist, current());
	}

	@Test
	public void cancelEndsALoadAndAnExpansionThatHaveNotFinished() throws Exception {
		Playlist playlist = screenPlaylist();
		setCurrent(playlist);
		// The manager's worker waits until the CANCEL has reached the manager.
		host.service(manager.asSubclass(Service.class));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).pause();
			}
		}
		// The load and the expansion both end as ERROR broadcasts, and only the expansion names
		// the playlist id; the status ends on the expansion's cancel, and the seeded playlist
		// stays current.
		assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING " + playlist.id),
				run(withFile(intent("LOAD")), intent("CANCEL"), expand()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertSame(playlist, current());
	}

	@Test
	public void nothingToSaveOrExpandAndNoFileToLoadAreErrors() throws Exception {
		setCurrent(null);
		assertEquals(List.of("ERROR ERROR_SAVING"), run(withFile(intent("SAVE"))));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand()));
		// This LOAD has no FILENAME extra, so it ends as ERROR ERROR_LOADING rather than
		// PLAYLIST_NOT_LOADED NOT_FOUND.
		assertEquals(List.of("ERROR ERROR_LOADING"), run(intent("LOAD")));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}
}

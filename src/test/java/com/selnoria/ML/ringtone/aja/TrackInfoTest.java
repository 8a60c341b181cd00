/*
 * Opens each screen's track details by choosing group 6 in its context menu. The services then run
 * the loader behind the progress dialog, and the tests read the sections of the info dialog that
 * follows. A local HTTP server serves a status page at /7.html and counts requests, so tests see
 * what a stream's status shows and when it is fetched. Metadata for assets and remote files comes
 * from ShadowMediaMetadataRetriever. startWithOtherItems places streams, remote files and an
 * unshipped asset in the playlist each screen reads at start.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The track details dialog of each screen: the context menu's group 6 opens the progress dialog,
 * whose loader fills the track info dialog.
 */
public class TrackInfoTest extends ScreenTest {
	/** Too long to show at once, so the dialog scrolls. */
	private static final String FILE_A = String.join("\n", Collections.nCopies(60, "File A"));

	private HttpServer server;
	private String url;
	private String statusPage;
	/**
	 * The server's handler thread writes it and the test thread reads it, hence volatile.
	 */
	private volatile int statusRequests;

	public TrackInfoTest(Class<? extends Activity> screenClass) {
		super(screenClass);
	}

	@Before
	public void startHostAndStatusServer() throws IOException {
		Host.registerSounds();
		host = new Host();
		// Port 0 lets the system choose a free port, and url is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html answers; each request is counted and gets whatever statusPage holds at that
		// moment, so tests set it before showing details.
		server.createContext("/7.html", exchange -> {
			statusRequests++;
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the screen with its own sounds. */
	private void start() {
		screen = host.start(screenClass);
	}

	/**
	 * Starts the screen with a playlist of its own id holding two live streams, two remote files
	 * and an asset it does not ship: Audio345378 lists a remote sound, so it loads its saved
	 * playlist through its manager; the others take the service's playlist of their id.
	 */
	private void startWithOtherItems() throws IOException {
		String name = screenClass.getSimpleName();
		// The id is the screen name, "/playlist_820337_633959_" and the name without its first
		// five characters, so "Audio345364" gives "Audio345364/playlist_820337_633959_345364".
		Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_820337_633959_" + name.substring(5), name)
				.expand(new String[] {url + "/live", url + "/other", url + "/a.mp3", url + "/b.mp3", "missing.wav"},
						new String[] {"Live", "Other", "A", "B", "Missing"},
						new String[] {"Radio", "Other radio", FILE_A, "File B", "Not shipped"},
						new String[] {"stream", "stream", "file", "file", "asset"})
				.build();
		// The playlist must be in place before start(), since the screen reads it when it starts.
		if (screenClass == Audio345378.class) {
			new Playlist.PlaylistLoader(playlist).save(host.app, "Audio345378_playlist.json");
		} else {
			host.playback.setPlaylist(playlist);
		}
		start();
	}

	/** Chooses "show details" (group 6) for the row at the position, as the context menu hands it over. */
	private void chooseDetails(int position) {
		// The item id is the row position, and group 6 selects the details action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		assertTrue(screen.onContextItemSelected(item));
	}

	private void showDetails(int position) {
		chooseDetails(position);
		host.runServices();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a section, or null when the section is hidden. */
	private String section(int text, int heading) {
		TextView view = dialog().findViewById(text);
		boolean shown = view.getVisibility() == View.VISIBLE;
		// A section's heading and its text are always shown or hidden together.
		assertEquals(shown, dialog().findViewById(heading).getVisibility() == View.VISIBLE);
		return shown ? view.getText().toString() : null;
	}

	private void assertInfo(String title, String artist, String album, String year, String shoutcast, String description) {
		assertEquals(title, ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals(artist, section(R.id.artist_text, R.id.artist_heading));
		assertEquals(album, section(R.id.album_text, R.id.album_heading));
		assertEquals(year, section(R.id.year_text, R.id.year_heading));
		assertEquals(shoutcast, section(R.id.shoutcast_text, R.id.shoutcast_heading));
		assertEquals(description, section(R.id.description_text, R.id.description_heading));
	}

	private DataSource asset(int position) throws IOException {
		return Host.dataSource(screenClass.getSimpleName(), array("files")[position]);
	}

	@Test
	public void liveStreamShowsTheStatusItsServerReports() throws IOException {
		startWithOtherItems();
		// Read as listeners 12, online 1, peak 40, max 100, unique 10 and bitrate 128; the rest,
		// "Song, Title", keeps its comma and follows the title after a blank line.
		statusPage = "<html><body>12,1,40,100,10,128,Song, Title</body></html>";
		showDetails(0);
		assertInfo("Live\n\nSong, Title", null, null, null, "Stream is online\nListeners: 12 (10 unique)\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "Radio");
		assertEquals(1, statusRequests);
	}

	@Test
	public void streamWhosePageIsNotAStatusShowsWithoutStatusAndIsNotFetchedAgain() throws IOException {
		startWithOtherItems();
		statusPage = "<html><body>No status here</body></html>";
		chooseDetails(1);
		// The progress dialog stays open until the services run the loader, then closes.
		Dialog progress = dialog();
		host.runServices();
		assertFalse(progress.isShowing());
		assertInfo("Other", null, null, null, null, "Other radio");
		dialog().cancel();
		// Asking again for the same stream shows the same info without a second request, so the
		// count stays 1.
		showDetails(1);
		assertInfo("Other", null, null, null, null, "Other radio");
		assertEquals(1, statusRequests);

		// Here online is 0, with listeners 0, peak 3, max 100, unique 2 and bitrate 64; the song
		// is empty, so the title stays "Live".
		statusPage = "0,0,3,100,2,64,";
		showDetails(0);
		assertInfo("Live", null, null, null, "Stream is offline\nListeners: 0 (2 unique)\n"
				+ "Peak listeners: 3\nMax listeners: 100\nBitrate: 64 kbps", "Radio");
		// The first stream is still fetched, which brings the count to 2.
		assertEquals(2, statusRequests);
	}

	@Test
	public void assetShowsItsMetadataAndHidesEmptySections() throws IOException {
		// The metadata is registered for the asset's data source before the screen starts; the
		// album is not registered, so its section is hidden.
		ShadowMediaMetadataRetriever.addMetadata(asset(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset(0), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start();
		showDetails(0);
		assertInfo(array("titles")[0], "The Artist", null, "1999", null, array("descriptions")[0]);
		dialog().cancel();
		showDetails(1);
		assertInfo(array("titles")[1], null, null, null, null, array("descriptions")[1]);
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() throws IOException {
		startWithOtherItems();
		// Position 4 is an asset the screen does not ship, so only the title and the description
		// show.
		showDetails(4);
		assertInfo("Missing", null, null, null, null, "Not shipped");
	}

	@Test
	public void remoteFileShowsTheMetadataReadFromItsUrl() throws IOException {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url + "/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		// The retriever throws for b.mp3, and its details must still show the title and the
		// description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "/b.mp3"), new IllegalArgumentException("unreachable"));
		startWithOtherItems();
		showDetails(2);
		assertInfo("A", null, "The Album", null, null, FILE_A);
		dialog().cancel();
		showDetails(3);
		assertInfo("B", null, null, null, null, "File B");
		// Remote files never request the stream status page.
		assertEquals(0, statusRequests);
	}

	@Test
	public void progressWithNoPendingItemClosesWithAToast() {
		start();
		// The progress dialog opens with no row chosen, so the loader has nothing to load.
		screen.showDialog(3); // each screen's id of its progress dialog
		Dialog progress = ShadowDialog.getLatestDialog();
		host.runServices();
		assertFalse(progress.isShowing());
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressCancelsTheLoader() {
		start();
		chooseDetails(0);
		Dialog progress = dialog();
		progress.cancel();
		// The cancel reaches the screen through the main looper, before the loader would run.
		shadowOf(Looper.getMainLooper()).idle();
		host.runServices();
		assertFalse(progress.isShowing());
		// No info dialog opened after the cancel, since the progress dialog is still the latest
		// one.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void infoDialogAndAPendingFetchSurviveARotation() throws IOException {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url + "/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		startWithOtherItems();
		showDetails(2);
		// The long FILE_A description makes the view scroll, so an offset of 40 can be kept across
		// the rotation.
		dialog().findViewById(R.id.scrollview).scrollTo(0, 40);
		// rotate returns the recreated activity, which every later call must use.
		screen = host.rotate();
		assertInfo("A", null, "The Album", null, null, FILE_A);
		assertEquals(40, dialog().findViewById(R.id.scrollview).getScrollY());

		dialog().cancel();
		// The services are not run here, so the fetch for row 3 is still pending when the screen
		// rotates; its result must reach the recreated screen's dialog.
		chooseDetails(3);
		screen = host.rotate();
		assertInfo("B", null, null, null, null, "File B");
	}
}

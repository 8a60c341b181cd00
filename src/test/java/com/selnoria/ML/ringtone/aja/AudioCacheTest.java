/*
 * Drives AudioCacheService against a local HttpServer that logs each request's path and Accept
 * header. Paths starting with /slow stream their body 200 times, 50 ms apart, leaving time to
 * cancel mid-download, and .html paths are served as text/html. Broadcasts are read back from the
 * Robolectric application and filtered by action name. The tests cover download with its status
 * sequence, HTML refusal, cancel, delete, saving and loading the cache map, and saving the loaded
 * map before another is loaded.
 */
package com.selnoria.ML.ringtone.aja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * AudioCacheService driven by its intents and its bound methods, with downloads from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by the service's actions, extras and broadcast names.
	 */
	private static final String P = "com.selnoria.ML.ringtone.aja.";
	/**
	 * A pool of threads lets a slow response run while the server answers other requests.
	 */
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	/**
	 * Synchronized because server threads append to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private Host host;
	private AudioCacheService cache;

	@Before
	public void startServerAndService() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			boolean slow = path.startsWith("/slow");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the server use chunked encoding, since the size of a slow body
			// is not announced up front.
			exchange.sendResponseHeaders(200, slow ? 0 : body(path).length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A slow response writes the body 200 times, 50 ms apart, about ten seconds in
				// all.
				for (int i = 0; i < (slow ? 200 : 1); i++) {
					out.write(body(path));
					out.flush();
					if (slow) {
						Thread.sleep(50);
					}
				}
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set when shutdownNow interrupts a sleeping slow
				// response.
				Thread.currentThread().interrupt();
			}
		});
		server.setExecutor(serverThreads);
		server.start();
		host = new Host();
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void stopServer() {
		server.stop(0);
		// shutdownNow interrupts any slow response that is still sleeping.
		serverThreads.shutdownNow();
	}

	private static byte[] body(String path) {
		// The body is "sound of " plus the path, so "/a.mp3" serves "sound of /a.mp3" and each
		// file can be matched to its request.
		return ("sound of " + path).getBytes();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String extra, String value) {
		// Starts the service with the named AudioCache action and one string extra, both named
		// under P.
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	private void download(String uri, boolean autoplay) throws InterruptedException {
		host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", autoplay));
		// Waits, through runServicesUntil, for the item to reach DOWNLOADED.
		host.runServicesUntil(() -> cache.getItemStatus(uri) == CacheItem.Status.DOWNLOADED);
	}

	/** The AudioCache broadcasts named, in the order sent. */
	private List<Intent> sent(String name) {
		return shadowOf(host.app).getBroadcastIntents().stream()
				.filter(intent -> (P + "AudioCache.broadcast." + name).equals(intent.getAction()))
				.collect(Collectors.toList());
	}

	@Test
	public void downloadFetchesEachUriIntoTheCacheFolderAndAnswersAlreadyInCacheAfter() throws Exception {
		List<String> statuses = new ArrayList<>();
		// The listener records every status change in the order it happens.
		cache.setListener((uri, status) -> statuses.add(status.name()));
		for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
			String uri = url(path);
			// Only /a.mp3 asks for autoplay, which the DOWNLOADED broadcasts are checked for
			// below.
			download(uri, path.equals("/a.mp3"));
			File file = new File(cache.getItemPath(uri));
			assertArrayEquals(body(path), Files.readAllBytes(file.toPath()));
			assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
			assertTrue(cache.isCached(uri));
		}
		assertEquals(Arrays.asList("/a.mp3 audio/*", "/b.mp3 audio/*"), requests);
		// Each download goes QUEUED, DOWNLOADING, DOWNLOADED, and the STATUS_CHANGE broadcasts
		// must carry the same sequence.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(statuses, sent("STATUS_CHANGE").stream().map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList()));
		List<Intent> downloaded = sent("DOWNLOADED");
		assertEquals(url("/a.mp3"), downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
		assertTrue(downloaded.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertFalse(downloaded.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));

		// A repeat request for a cached URI makes no new request; the item turns READY and
		// ALREADY_IN_CACHE carries its path.
		send("DOWNLOAD", "FROM_URI", url("/a.mp3"));
		host.runServices();
		assertEquals(2, requests.size());
		assertEquals(CacheItem.Status.READY, cache.getItemStatus(url("/a.mp3")));
		assertEquals(cache.getItemPath(url("/a.mp3")), sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void downloadRefusesAnHtmlPage() throws Exception {
		String uri = url("/page.html");
		send("DOWNLOAD", "FROM_URI", uri);
		// An HTML response ends in ERROR with no file left behind, and the error names the content
		// type and the URI.
		host.runServicesUntil(() -> cache.getItemStatus(uri) == CacheItem.Status.ERROR);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(uri, sent("ERROR").get(0).getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void cancelStopsTheRunningDownloadAndRemovesItsPartialFile() throws Exception {
		String first = url("/slow1.mp3");
		String second = url("/slow2.mp3");
		// Both slow downloads are queued before either is cancelled.
		send("DOWNLOAD", "FROM_URI", first);
		send("DOWNLOAD", "FROM_URI", second);
		for (String uri : new String[] {first, second}) {
			// Waiting for a non-empty file makes sure the cancel reaches a download that is in
			// progress.
			host.runServicesUntil(() -> cache.getItemStatus(uri) == CacheItem.Status.DOWNLOADING
					&& new File(cache.getItemPath(uri)).length() > 0);
			cache.cancelDownload(uri);
			host.runServicesUntil(() -> cache.getItemStatus(uri) == CacheItem.Status.CANCELLED);
			// Cancelling removes the partial file, and the item is not cached.
			assertFalse(new File(cache.getItemPath(uri)).exists());
			assertFalse(cache.isCached(uri));
		}
	}

	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
		String uri = url("/a.mp3");
		download(uri, false);
		String path = cache.getItemPath(uri);
		send("DELETE", "FROM_URI", uri);
		// The entry survives the delete as READY, no longer cached, and DELETED carries the path
		// that was removed.
		host.runServicesUntil(() -> !sent("DELETED").isEmpty());
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.Status.READY, cache.getItemStatus(uri));
		assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));

		// A folder with a file in it cannot be deleted as a file.
		String other = url("/b.mp3");
		// A non-empty folder stands where the file should be, so deleting it as a file must fail.
		File folder = new File(cache.getCacheDirPath(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		// With the folder as its path and setItemFlag set to true, /b.mp3 counts as cached.
		cache.setItemPath(other, folder.getPath());
		cache.setItemFlag(other, true);
		send("DELETE", "FROM_URI", other);
		host.runServicesUntil(() -> !sent("ERROR").isEmpty());
		// The error message is the unable_to_delete_file string filled in with the path, and the
		// entry remains cached.
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(cache.isCached(other));
	}

	@Test
	public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
		String uri = url("/a.mp3");
		download(uri, false);
		// A progress of 1234 and a QUEUED entry that was never downloaded are saved, to check that
		// both come back.
		cache.setItemProgress(uri, 1234);
		cache.setItemStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
		send("SAVE_CACHE", "FILENAME", "saved.dat");
		host.runServices();
		assertEquals("saved.dat", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
		// The saved file lands in the app's files folder under the given name.
		assertTrue(new File(host.app.getFilesDir(), "saved.dat").exists());

		String path = cache.getItemPath(uri);
		// The entry is changed after saving, so only the load can restore the saved values.
		cache.setItemProgress(uri, 0);
		cache.setItemStatus(uri, CacheItem.Status.PLAYING);
		send("LOAD_CACHE", "FILENAME", "saved.dat");
		host.runServices();
		assertEquals("saved.dat", sent("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
		CacheItem item = cache.getItem(uri);
		assertEquals(Arrays.asList(uri, path, CacheItem.Status.DOWNLOADED, true, 1234),
				Arrays.asList(item.uri, item.path, item.status, item.fileAvailable, item.progress));
		assertEquals(CacheItem.Status.QUEUED, cache.getItemStatus(url("/b.mp3")));

		// The loaded map relays its status changes too.
		cache.setItemStatus(uri, CacheItem.Status.PAUSED);
		List<Intent> changes = sent("STATUS_CHANGE");
		// The last STATUS_CHANGE broadcast carries the new status PAUSED.
		assertEquals("PAUSED", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void requestLoadOfAnotherFileSavesTheLoadedOneFirst() {
		cache.requestLoad("one.dat");
		host.runServices();
		// Gives an entry named track a progress in the map loaded from one.dat.
		cache.setItemProgress("track", 7);
		// Loading two.dat first saves one.dat, so track is absent from the map of two.dat.
		cache.requestLoad("two.dat");
		host.runServices();
		assertFalse(cache.hasItem("track"));
		// Going back to one.dat brings track back with progress 7, which shows it was saved at the
		// switch.
		cache.requestLoad("one.dat");
		host.runServices();
		assertEquals(7, cache.getItem("track").progress);
		// Collects the SAVED and LOADED broadcasts as "ACTION FILENAME", for example "SAVED
		// one.dat", in the order they were sent.
		List<String> order = shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().matches(".*AudioCache\\.broadcast\\.(SAVED|LOADED)"))
				.map(i -> i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(P + "extra.FILENAME"))
				.collect(Collectors.toList());
		// Each switch saves the current file before loading the next one; the first load has
		// nothing to save.
		assertEquals(Arrays.asList("LOADED one.dat", "SAVED one.dat", "LOADED two.dat", "SAVED two.dat", "LOADED one.dat"), order);
	}
}

/*
 * In-memory playlist made of public properties, a private track list fixed at construction, and a
 * current index that starts at -1. PlaylistExpander collects tracks from four parallel string
 * arrays, and build copies them with the properties into a Playlist. PlaylistLoader writes a
 * Playlist to a private app file as JSON and reads it back. Both helpers hold a volatile
 * LoaderState so another thread can cancel them, and once CANCELLED they change nothing further.
 * Navigation only moves currentIndex; shuffleMode is stored and saved but never consulted here.
 */
package com.selnoria.ML.ringtone.aja;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The tracks of one screen with their properties and the current track. Built by
 * PlaylistExpander from the screen's resource arrays, saved and loaded by PlaylistLoader.
 */
public class Playlist {

	/**
	 * These enums are saved by name in the JSON file, so renaming a constant makes older files
	 * fail to load.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL is a user's skip; AUTOMATIC is the move at the end of a track.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * The only type, and the expander's default.
	 */
	public enum PlaylistType { MANUAL }

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String genre;
	public String source;
	public String version;
	public String sourceUrl;
	public String cacheFolder;
	public String filePath;
	/**
	 * Asset sub-folder of the tracks: an asset opens as folder + "/" + uri.
	 */
	public String folder;
	public String activityClassName;
	/**
	 * Saved and loaded with the playlist; a file without it loads 0.
	 */
	public long maxSize;
	public PlaylistType type;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/**
	 * Playback position copied from the service when a reloaded playlist replaces its own.
	 */
	public int position;

	/**
	 * Never exposed directly; callers go through getItem, size and the index lookups.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. setCurrentIndex stores any value unchecked, so the accessors
	 * validate it.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * A playlist with any track that is not an asset (a remote file or a live stream) is expanded
	 * through the PlaylistManager and saved to a file; an all-asset one is built synchronously.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// types is read in parallel with files and must be at least as long. For example, types
		// {"asset", "Stream"} returns true at index 1.
		for (int i = 0; i < files.length; i++) {
			if (parseType(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a playlist is compared with the service's.
	 */
	public static void verifyState() {
		// Playlists keep no shared state, so there is nothing to check.
	}

	private static AudioItem.Type parseType(String code) {
		// Codes are trimmed and case-insensitive, so " asset " becomes ASSET. An unknown code
		// throws IllegalArgumentException from valueOf.
		return AudioItem.Type.valueOf(code.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// With currentIndex at -1 this is false for every index.
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Returns null when the index is out of range.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * -1 selects no track.
	 */
	public void setCurrentIndex(int index) {
		// Not range-checked; an out-of-range value makes getCurrentItem return null.
		currentIndex = index;
	}

	/**
	 * Returns -1 when no track is selected.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the previous track; returns false on the first track or when none is selected.
	 */
	public boolean previous() {
		// Stops at index 0 without wrapping, even when repeatMode is ALL_TRACKS.
		if (currentIndex <= 0) {
			return false;
		}
		currentIndex--;
		return true;
	}

	/**
	 * Moves to the next track and returns whether the current index moved. On AUTOMATIC advance
	 * ONE_TRACK stays on the track. After the last track ALL_TRACKS wraps to the first and OFF
	 * stops.
	 */
	public boolean advance(AdvanceMode mode) {
		// A MANUAL skip with ONE_TRACK still moves on to the next track.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return false;
		}
		// From -1, with nothing selected, the next track is index 0.
		int next = currentIndex + 1;
		if (next >= items.size()) {
			// For example, with 3 tracks at index 2, next is 3. ALL_TRACKS wraps to 0, while any
			// other mode returns false and keeps index 2. An empty list never moves.
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Index of the first track that isSameAs the item, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first track with this uri, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Objects.equals lets a null uri match a track whose uri is also null.
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist with the same tracks: uri, type, title and description in the same order,
	 * and the same current index.
	 */
	public boolean contentEquals(Object object) {
		// The id and current index are checked first, then the tracks pairwise. position and all
		// properties other than id are not compared.
		if (!(object instanceof Playlist) || !isSameAs((Playlist) object)
				|| ((Playlist) object).currentIndex != currentIndex) {
			return false;
		}
		List<AudioItem> others = ((Playlist) object).items;
		if (others.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			AudioItem item = items.get(i);
			AudioItem other = others.get(i);
			if (!item.isSameAs(other) || !Objects.equals(item.title, other.title)
					|| !Objects.equals(item.description, other.description)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist, by id; its tracks may differ.
	 */
	public boolean isSameAs(Playlist other) {
		// Two playlists whose ids are both null count as the same.
		return other != null && Objects.equals(id, other.id);
	}

	/**
	 * Builds a playlist from its properties and the four track arrays. The screens use it on the
	 * main thread; the PlaylistManager uses it on its worker and may cancel it from the main
	 * thread.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String title;
		public String description;
		public String author;
		public String genre;
		public String source;
		public String version;
		public String sourceUrl;
		public String cacheFolder;
		public String filePath;
		public String activityClassName;
		public long maxSize;
		public PlaylistType type = PlaylistType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Tracks accumulate across expand calls; build copies the list but shares the AudioItem
		 * objects.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * The expander goes through the same states as a loader.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * A screen's expander; withResources reads its tracks.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Expands the tracks from four string-array resources.
		 */
		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			// The arrays are parallel: titles, descriptions and types must each be at least as
			// long as files.
			Resources resources = context.getResources();
			return expand(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/**
		 * Adds one track per entry of the parallel arrays, stopping early after a cancel.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before the call adds nothing and leaves the state CANCELLED.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return this;
			}
			// RUNNING shows another thread that work has begun. A cancel during the loop stops it
			// before the next track is added.
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (state == PlaylistLoader.LoaderState.CANCELLED) {
					return this;
				}
				items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
			}
			// Checked again because a cancel can arrive after the last track; without the check,
			// FINISHED would overwrite CANCELLED.
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * The folder is the part of the id before its last '/', or null without one.
		 */
		public Playlist build() {
			// The list is copied, so later expand calls do not change this playlist's tracks.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.source = source;
			playlist.version = version;
			playlist.sourceUrl = sourceUrl;
			playlist.cacheFolder = cacheFolder;
			playlist.filePath = filePath;
			playlist.maxSize = maxSize;
			playlist.activityClassName = activityClassName;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// For example, id "songs/rock/list" gives folder "songs/rock", and id "list" gives
			// null.
			int slash = id.lastIndexOf('/');
			playlist.folder = slash >= 0 ? id.substring(0, slash) : null;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}
	}

	/**
	 * Saves a playlist to an app file as JSON and loads it back. The PlaylistManager runs it on its
	 * worker and cancels it by setting state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so a cancel written on the main thread is seen by the worker between its steps.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Last-modified time of the loaded file.
		 */
		public long timestampMillis;

		/**
		 * Set by the constructor for save, or replaced by a successful load.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException, unreadable JSON an IOException. A cancelled
		 * loader reads nothing more and stays CANCELLED. Sets timestampMillis to the file's
		 * last-modified time.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A cancelled loader returns at once without opening the file.
			if (!moveTo(LoaderState.RUNNING)) {
				return;
			}
			try {
				StringBuilder text = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				}
				// A cancel during reading discards the text, so playlist and timestampMillis keep
				// their earlier values and the state stays CANCELLED.
				if (isCancelled()) {
					return;
				}
				playlist = fromJson(new JSONObject(text.toString()));
				// Read only after parsing succeeds; File.lastModified gives 0 if the file has
				// disappeared meanwhile.
				timestampMillis = context.getFileStreamPath(fileName).lastModified();
				moveTo(LoaderState.FINISHED);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				// FileNotFoundException is an IOException, so a missing file also ends in FAILED
				// before the exception is rethrown.
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: a stored enum name that is not a constant.
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, replacing the file.
		 */
		public void save(Context context, String fileName) throws IOException {
			// The result is ignored: a cancelled loader still writes the file but remains
			// CANCELLED.
			moveTo(LoaderState.RUNNING);
			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				moveTo(LoaderState.FINISHED);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * The playlist read by load.
		 */
		public Playlist toPlaylist(Context context) {
			// Null until load has parsed a file, unless a playlist was given to the constructor.
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/**
		 * Returns false, leaving the state alone, once the loader is cancelled.
		 */
		private boolean moveTo(LoaderState next) {
			// CANCELLED is terminal, which is how a cancel from another thread survives the
			// worker's own state updates.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("genre", playlist.genre);
			json.put("source", playlist.source);
			json.put("version", playlist.version);
			json.put("sourceUrl", playlist.sourceUrl);
			json.put("cacheFolder", playlist.cacheFolder);
			json.put("filePath", playlist.filePath);
			json.put("maxSize", playlist.maxSize);
			// folder is saved as build computed it, so a loaded playlist keeps it without
			// recomputing it from id.
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			// type, repeatMode and shuffleMode must be non-null here, since name() is called on
			// each.
			json.put("type", playlist.type.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("album", item.album);
				itemJson.put("artist", item.artist);
				itemJson.put("year", item.year);
				// Each track's type must be non-null for the same reason.
				itemJson.put("type", item.type.name());
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		/**
		 * Null properties were left out when saving, so they read back as null.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			// items and the three mode names are required; a missing one throws JSONException,
			// which load wraps in an IOException.
			JSONArray itemsJson = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < itemsJson.length(); i++) {
				JSONObject itemJson = itemsJson.getJSONObject(i);
				// A track's type name must be an AudioItem.Type constant, or valueOf throws
				// IllegalArgumentException.
				AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
						itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
				item.album = itemJson.optString("album", null);
				item.artist = itemJson.optString("artist", null);
				item.year = itemJson.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			// Neither position nor currentIndex is saved, so a loaded playlist starts with no
			// track selected.
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.genre = json.optString("genre", null);
			playlist.source = json.optString("source", null);
			playlist.version = json.optString("version", null);
			playlist.sourceUrl = json.optString("sourceUrl", null);
			playlist.cacheFolder = json.optString("cacheFolder", null);
			playlist.filePath = json.optString("filePath", null);
			playlist.maxSize = json.optLong("maxSize");
			playlist.folder = json.optString("folder", null);
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.type = PlaylistType.valueOf(json.getString("type"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			return playlist;
		}
	}
}

package com.selnoria.ML.ringtone.aja;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio345374 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextMenuListener {
	
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog once
	 * and onPrepareDialog fills it every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context menu groups; the first three also serve as permission request codes.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 3;
	/**
	 * The share group needs no permission, so onRequestPermissionsResult handles only the first
	 * three group codes.
	 */
	private static final int TYPE_SHARE = 4;
	/**
	 * In every group below, the menu item id carries the playlist index of the track the action
	 * applies to, as read in onContextItemSelected.
	 */
	private static final int MENU_SHOW_DETAILS = 6;
	private static final int MENU_MAKE_DOWNLOAD_WITH_AUTOPLAY = 11;
	private static final int MENU_MAKE_DOWNLOAD = 12;
	private static final int MENU_PLAY_CANCEL = 13;
	private static final int MENU_PLAY_PLAYBACK_FROM_CACHE = 14;
	private static final int MENU_PLAY_PLAYBACK_FROM_URL = 15;
	private static final int MENU_PLAY_PAUSE = 16;
	private static final int MENU_PLAY_STOP = 17;
	private static final int MENU_PLAY_CLEAR_STATE = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Request code for the system's write settings screen.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * Maximum age of a saved playlist before it is reloaded.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from background callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; callers check it for
	 * null because it is absent until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards against binding twice: onStart binds only when neither this nor serviceBound is set,
	 * and onStop unbinds whenever it is set, even if the connection never came up.
	 */
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * When null, the download and delete menu actions fall back to starting AudioCacheService with
	 * an Intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	/**
	 * The track info dialog's layout.
	 */
	private View trackInfoView;
	
	/**
	 * The track info dialog's scroll position.
	 */
	int trackInfoScrollY;
	/**
	 * The track info dialog's track title.
	 */
	String trackInfoTitle;
	/**
	 * The track info dialog's album.
	 */
	String trackInfoAlbum;
	/**
	 * The track info dialog's artist.
	 */
	String trackInfoArtist;
	/**
	 * The track info dialog's year.
	 */
	String trackInfoYear;
	/**
	 * The track info dialog's Shoutcast metadata.
	 */
	String trackInfoShoutcast;
	/**
	 * The track info dialog's description.
	 */
	String trackInfoDescription;
	
	/**
	 * Bundle key for the <code>AudioItem</code> for which metadata is being loaded.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	/**
	 * Bundle key for the flag indicating that track info is showing.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The key for the last error HTML.
	 */
	private static final String KEY_LAST_7_HTML = "LastBad7Html";
	/**
	 * The key for the scroll position in the track info dialog.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * The key for the track info dialog's track title.
	 */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	/**
	 * The key for the track info dialog's album.
	 */
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	/**
	 * The key for the track info dialog's artist.
	 */
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	/**
	 * The key for the track info dialog's year.
	 */
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	/**
	 * The key for the track info dialog's Shoutcast metadata.
	 */
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	/**
	 * The key for the track info dialog's description.
	 */
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Bundle key for the flag that starting progress is waiting on the refresh action menu item to be ready.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Bundle key for the flag indicating whether or not the playlist is expandable.
	 */
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Bundle key for the status text that is displayed in the title bar.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key to indicate whether or not the refresh menu item needs to be persisted through state changes.
	 */
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * The playlist to display.
	 */
	private Playlist playlist;
	/**
	 * Flag to start playing the first track once the playlist and the service are ready.
	 */
	private boolean refreshPending;
	/**
	 * Pending loader placeholder; cleared when the cache service disconnects.
	 */
	private Placeholder pendingLoader;
	/**
	 * Flag to indicate whether or not the playlist is expandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Flag that indicates whether the refresh menu item needs to be persisted through state changes.
	 */
	private boolean needRefreshAction;
	/**
	 * Flag that indicates whether progress should be started as soon as refresh action is ready.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Flag indicating whether or not activity is retaining its state, e.g. a device orientation change.
	 */
	private boolean isRetaining;
	
	/**
	 * The recycler view.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu item for the refresh button.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The seek bar showing playback progress.
	 */
	private SeekBar seekBar;
	/**
	 * The text view showing current playback position.
	 */
	private TextView currentTimeView;
	/**
	 * A datum to detect actual rotation changes.
	 */
	private int lastRotation = -1;
	/**
	 * The background color of the toolbar.
	 */
	private int toolbarSwatch;
	/**
	 * Flag that indicates whether or not the service is bound.
	 */
	private boolean serviceBound = false;
	
	/**
	 * The text that displays in the title bar, e.g. "Now Playing: ..." or error messages.
	 */
	private String statusText;
	/**
	 * The text view displaying the now playing text.
	 */
	private TextView trackTitleView;
	
	/**
	 * True if the track info dialog is currently showing.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The item for which metadata is currently being fetched.
	 */
	AudioItem pendingItem;
	/**
	 * The task that is fetching metadata.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The last bad HTML returned by the server.
	 */
	volatile String lastErrorHtml;
	
	/**
	 * The language id, resolved on creation.
	 */
	int languageId = -1;
	/**
	 * Context menu group waiting for a permission.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index waiting for a permission.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * The playback mode from the podcast preferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Toast reused for repeat mode messages.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	
	/**
	 * Menu switches: each context-menu group is added and handled only while its flag is true, and
	 * showShareAction decides whether the toolbar share item is kept.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	
	/**
	 * Toggles on each blink.
	 */
	private boolean titleBlinkOn = false;
	
	/**
	 * The service connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Unwraps the service from the binder's serviceRef and reconciles playlists. A service
		// with no playlist, or an empty one, takes this screen's list; a service already holding
		// the same playlist replaces ours, so both sides share one object; a different non-empty
		// list is left alone. A deferred first play in refreshPending runs here because playTrack
		// needs the service.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playbackSource = 1;
					audioService.setAutoplay(false);
				} else if (playlist.isSameAs(serviceList)) {
					// Adopting the service's instance means later changes the service makes to it
					// are seen here without copying, and the adapter is rebound to that same
					// object.
					playlist = serviceList;
					audioService.playbackSource = 1;
					audioService.setAutoplay(false);
					
					// Bind the list
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Only reached when a playlist exists, since the enclosing check requires one; the
				// flag is cleared after one use.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}
		
		// Only serviceBound is reset here, so playTrack will request a new bind on its next call.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cache index is requested from its data file as soon as the service is available,
			// before any menu action uses it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio345374_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	/**
	 * The blinker.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		// Each run flips currentTimeView between visible and invisible. The flag is toggled after
		// the view is set, so the first run (flag false) hides the view and the second shows it
		// again.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * A runnable that updates the seek bar and the current position while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position into the seek bar and time label, then reposts itself one
		// second later only while the service is playing, so the loop ends by itself after a pause
		// or stop. A position of -1 means there is none, and the label then shows 0:00.
		@Override
		public final void run() {
			// Returning here without reposting ends the loop; onStop nulls seekBar, which stops it
			// after the activity leaves the screen.
			if (audioService == null || seekBar == null) {
				return;
			}
			
			final int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				// The time view is looked up lazily and cached; if the layout has no such view,
				// the label is simply skipped.
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(position));
				}
			} else {
				seekBar.setProgress(position);
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Formats an item's "Now Playing" text.
	 *
	 * @param item
	 * 		The <code>AudioItem</code>.
	 *
	 * @return "Now playing" text.
	 */
	private String formatNowPlaying(final AudioItem item) {
		// Builds "title (album, artist, year)" from the parts that are present, then appends a
		// shareable URI after a space; an untitled item falls back to its URI alone. For example
		// title "Rain", no album, artist "Trio" and no year gives "Rain (Trio)"; adding album
		// "Blue" gives "Rain (Blue, Trio)".
		String nowPlaying = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// When the item has a shareable address, its URI is appended after a space as well.
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// Whatever was built, including an empty string for a null item, becomes the argument of
		// the listening_to format, so every return goes through that resource.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Broadcast receiver to receive broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless this screen's playlist is the one the service plays.
		 * State changes redraw all rows, position changes move the seek bar and time label, and
		 * errors replace the title text; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing
		 * here.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED".equals(action)) {
				// The state has changed from one to another
				intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.STATE");
				intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without the extra moves the bar to 0.
					final int seekPosition = intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if (!"com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selnoria.ML.ringtone.aja.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// setTrackTitle also stores the text in statusText, so the error is written by
					// onSaveInstanceState and shown again after recreation.
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Broadcast receiver to respond to audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Broadcast receiver to get information about the ringtone being set by the <code>SetRingtoneService</code>.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	
	/**
	 * Broadcast receiver to respond to playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies results from the playlist manager. Loaded and expanded lists are fetched from
		 * the manager's static slot, given the current repeat and shuffle modes, aligned with the
		 * service's current track and shown; only a loaded list is sent back for saving.
		 * NOT_LOADED starts an expansion, whose EXPANDED broadcast later arrives here, and an
		 * ERROR whose status is ERROR_EXPANDING stops the refresh animation.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			boolean sameService = false;
			
			if ("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameService is decided before playlist is replaced, so it compares the service
				// with the old list; a service with no playlist counts as the same.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sameService = true;
				}
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the list through a static field rather than the Intent; null
				// means there is nothing to apply.
				final Playlist loadedList = Audio345374_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					// Whatever modes the loaded list carried are overwritten with the values
					// stored in the preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before updateList, so the adapter already sees the current index taken
					// from the service.
					copyCurrentTrackToPlaylist(playlist);
					updateList();
					// The merged list is handed back to the manager with a SAVE request.
					savePlaylist();
					
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.playbackSource = 1;
					}
				}
			} else if ("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was available, so the list is rebuilt from resources; the EXPANDED
				// broadcast completes the cycle.
				expandPlaylist();
			} else if ("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					sameService = true;
				}
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedList = Audio345374_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyCurrentTrackToPlaylist(playlist);
					updateList();
					
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.playbackSource = 1;
					}
				}
				// Stopped whether or not a list came back, so the refresh animation ends once the
				// expansion has answered.
				stopRefreshAnimation();
			} else if (!"com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					// Only an expansion error needs work here, because expansion is what starts
					// the refresh animation in this class.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * A task that synchronizes the audio cache.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads the activity's playlist and both services through this field, so it
		 * has to be assigned before the task runs.
		 */
		Audio345374 activity;
		
		/**
		 * Reconciles cache records with the disk and the player for every playlist item. A flagged
		 * file that is missing, or any flagged file while storage is not allowed, loses its
		 * available flag; queued downloads restart when auto-download is on; and with a bound
		 * service the PLAYING and STREAMING marks move to the item the service is really on.
		 * Returns whether anything changed, so onPostExecute redraws only then.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean itemChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				
				final boolean storageAvailable = CachePolicy.isAllowed();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					
					// When the service plays another playlist, serviceItem is the placeholder from
					// AudioItem.empty() instead of a track from that other list.
					final boolean sameService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem serviceItem = sameService ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					
					// count is read once, and isCancelled is checked on every pass, so the cancel
					// from onStop ends the loop between items.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							
							final String url = item.uri;
							final boolean sameItem = item.isSameAs(serviceItem);
							
							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								// The item is cached
								if (cacheItem.fileAvailable) {
									// Check that the cached file still exists
									boolean checked = false;
									// When storageAvailable is off, checked stays false, so the fileAvailable
									// flag is cleared whether or not the file exists.
									if (storageAvailable) {
										boolean success;
										// A null or empty URL cannot name a file, so it is treated
										// as missing and loses its flag.
										if (activity.audioCacheService != null
												&& url != null
												&& url.length() > 0
												&& new File(activity.audioCacheService.getItemPath(url)).exists()) {
											success = true;
										} else {
											success = false;
										}
										checked = success;
									}
									if (!checked) {
										activity.audioCacheService.setItemFlag(url, false);
										itemChanged = true;
									}
								}
								final CacheItem.Status cacheStatus = cacheItem.status;
								// Queued downloads resume only when auto-download is on, and
								// only for remote items that are not streams.
								if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheStatus == CacheItem.Status.PLAYING
										|| cacheStatus == CacheItem.Status.STREAMING) {
									// A row still marked as playing or streaming is reset to
									// STOPPED unless it is the service's current item in this same
									// playlist.
									if (!sameService || !sameItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
										itemChanged = true;
									}
								}
							}
							// The current item's status is then rewritten from the live service
							// state; a service that is neither playing nor paused leaves the
							// record as it was.
							if (sameService && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
										itemChanged = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
										itemChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Check each item to see if its cached file is gone
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								// The item is cached
								if (cacheItem.fileAvailable) {
									// Check that the cached file still exists
									boolean checked = false;
									// Same missing-file check as above, used when no audio service
									// is bound, so no play status is touched.
									if (storageAvailable) {
										boolean success;
										if (activity.audioCacheService != null
												&& url != null
												&& url.length() > 0
												&& new File(activity.audioCacheService.getItemPath(url)).exists()) {
											success = true;
										} else {
											success = false;
										}
										checked = success;
									}
									if (!checked) {
										activity.audioCacheService.setItemFlag(url, false);
										itemChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}
			
			// Boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(itemChanged);
		}
		
		@Override
		protected final void onCancelled() {
		
		}
		
		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored, so a tap on a row that is
	 * being removed does nothing.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses its group to encode the action and its item id to carry the track position,
	 * which onContextItemSelected reads back. The ringtone entry also needs telephony. Nothing is
	 * added for an invalid position, and a null item falls back to the generic header title.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(TYPE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(TYPE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(TYPE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(TYPE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio345374_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Delegates to the shared checker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Called on return from the system write-settings screen. If permission is now granted, the
	 * pending sound request continues to the storage permission step; otherwise it is dropped. The
	 * grant is read back through canWriteSettings rather than from resultCode.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& pendingTrackIndex != -1) {
					ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons and mode indicators. Play hands the playlist to the service
	 * and starts it at the list's current index; prev and next go through the service only when it
	 * plays this list, and otherwise just move the list's own current index and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			// Play or resume
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playbackSource = 1;
				// Intents are built from the bound service's own action strings and class, so they
				// reach whatever AudioService implementation was bound.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the track index defaults to 0.
				intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// Stop
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Move to the previous track
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Move to the next track
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle mode is only computed; it is not applied
			final Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Rotate through the three repeat modes: Off -> Single -> All
			final Playlist.RepeatMode currentMode = getRepeatMode();
			// setRepeatMode stores each new mode, so the next tap reads it back from the
			// preferences; for example a stored ONE_TRACK becomes ALL_TRACKS and shows the
			// repeating_all_songs toast.
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Dispatches on the menu group and treats the item id as the playlist index. Sound groups
	 * first need write-settings access, asked through the system screen, and then storage
	 * permission; both steps store the request so it can resume after the system callbacks. Groups
	 * whose flag is off, or whose action cannot run, break to the final return true, so the event
	 * still counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// An item id of -1 cannot be a track index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		Intent intent;
		
		switch (menuItem.getGroupId()) {
			case TYPE_RINGTONE:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(TYPE_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(TYPE_RINGTONE, itemId);
					}
					return true;
				}
				break;
			case TYPE_NOTIFICATION:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(TYPE_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(TYPE_NOTIFICATION, itemId);
					}
					return true;
				}
				break;
			case TYPE_ALARM:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(TYPE_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(TYPE_ALARM, itemId);
					}
					return true;
				}
				break;
			case TYPE_SHARE:
				if (showShareMenu) {
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String nowPlaying = formatNowPlaying(item);
							// When the item formats to an empty string, the share text names the
							// app instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										Localization.getAppName(
												this, languageId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case MENU_SHOW_DETAILS:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						// The item is picked up by onPrepareDialog, which starts the metadata task
						// when the progress dialog is shown.
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_MAKE_DOWNLOAD_WITH_AUTOPLAY:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					// Only downloadable, non-live items qualify; others fall through to the final
					// return true.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// With the cache service bound the call is direct; otherwise an Intent
						// starts AudioCacheService with the same URI and autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case MENU_MAKE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
							return true;
						}
						intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI",
								item.uri);
						intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY",
								false);
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_PLAY_CANCEL:
				if (playlist != null && audioCacheService != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case MENU_PLAY_PLAYBACK_FROM_CACHE:
			case MENU_PLAY_PLAYBACK_FROM_URL:
				// Both playback entries start the same playTrack path.
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_PLAY_PAUSE:
				// Pause and stop act only when the service plays this list and the menu row is its
				// current track; otherwise no Intent is sent.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playbackSource = 1;
					audioService.setAutoplay(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_PLAY_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playbackSource = 1;
					audioService.setAutoplay(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_PLAY_CLEAR_STATE:
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					// For the service's current track, the player's playback state is cleared as
					// well; for any other row only the cached progress is reset to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playbackSource = 1;
						audioService.setAutoplay(false);
						audioService.clearPlaybackState();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						cleared = true;
					}
					// Returns here only after a redraw; otherwise control still ends at the final
					// return true.
					if (cleared) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_DELETE:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI",
								item.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	/**
	 * Sets up the list, then restores dialog and status fields from a saved bundle. If the manager
	 * is not busy, an expandable playlist is loaded from its saved file and a fixed one is built
	 * directly from resource arrays; if it is busy, only the flags are set and a running expansion
	 * turns on the refresh animation. The display rotation is recorded last, so onPause can tell a
	 * rotation from leaving the screen.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio345374_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the language id as unresolved; once resolved it is kept for the life of the
		// instance.
		if (languageId == -1) {
			languageId = Localization.getLanguageId(this);
		}
		
		// True if track info is showing or was being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString(KEY_LAST_7_HTML);
			// A non-null pending item means a metadata fetch was cut off by recreation;
			// onPrepareDialog starts it again when the progress dialog is prepared.
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		refreshPending = false;
		
		if (!Audio345374_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio345374_track_types,
					R.array.Audio345374_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved list up to PLAYLIST_MAX_AGE_MILLISECS old is accepted, which is 86400000
				// ms, or 24 hours; while track info is showing or pending, 0 is sent instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// A non-expandable list is built synchronously with the same id, modes and class
				// name that expandPlaylist uses, so no manager round trip is needed.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio345374/playlist_820337_633959_345374";
				final Playlist.PlaylistExpander withResources = expander.withResources(this,
						R.array.Audio345374_track_files,
						R.array.Audio345374_track_titles,
						R.array.Audio345374_track_descriptions,
						R.array.Audio345374_track_types);
				withResources.type = Playlist.PlaylistType.MANUAL;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.activityClassName = getClass().getName();
				playlist = withResources.build();
				updateList();
			}
		} else {
			// Without a bundle the expandable flag is recomputed; with one, the restored values
			// are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio345374_track_types,
						R.array.Audio345374_track_files);
			}
			if (Audio345374_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Prepare for signaling actual rotations
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stored for onPause, which stops playback only if the rotation is still the same.
			lastRotation = display.getRotation();
		}
	}
	
	
	/**
	 * Builds the two managed dialogs. The details dialog inflates a fresh view, kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState; the progress dialog cancels the
	 * running metadata task when it is cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				final AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				return builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
							                          final int whichButton) {
								// OK and cancel both clear the flag, which onPrepareDialog and
								// onSaveInstanceState read.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				final String message =
						getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Uses removeDialog rather than dismiss, so the next showDialog
								// builds a new dialog and onPrepareDialog starts a new fetch.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Keeps or drops the share and refresh items. If an expansion asked for the animation before
	 * the menu existed, startProgressWhenReady makes it start here, now that refreshMenuItem is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stops playback unless the activity is being recreated. isRetaining is set in
	 * onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
	 * onDestroy only for a recreation, and it is reset in the next onPause. Any metadata task is
	 * cancelled and the service reference dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null && !isRetaining && audioService.isPlaying()) {
			final Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	/**
	 * Entries that are not handled, the shuffle entries, and repeat entries with no playlist leave
	 * success false and are passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					success = false;
				}
				break;
			case R.id.shuffle_mode_off: {
				// The shuffle mode is only computed; it is not applied
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				success = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				success = false;
				break;
			}
			case R.id.share:
				// Share text prefers the service's current track title, unless it is the no_track
				// placeholder, plus a shareable URI; next the list's current item; finally the app
				// name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, Localization.getAppName(this, languageId));
				}
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				success = false;
				break;
		}
		if (!success) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Stops playback when leaving while the display rotation is unchanged; a changed rotation
	 * means the activity is being recreated, so the music keeps going. The scroll position is
	 * saved every time, and isRetaining is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (audioService != null && audioService.isPlaying()) {
			final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				final int rotation = display.getRotation();
				// For example a rotation of 0 recorded in onCreate and 1 now means the device
				// turned, so nothing is stopped.
				if (lastRotation == rotation) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveScrollPosition();
		isRetaining = false;
	}
	
	/**
	 * For the details dialog, fills each section from the trackInfo fields and hides heading,
	 * divider and text together when a value is null or empty; the scroll position is restored
	 * only when there is a description. For the progress dialog, starts the metadata fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		TextView text;
		if (id == DIALOG_TRACK_INFO) {
			// Skipped unless a result is ready; trackInfoView comes from onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					final String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						text.setText(title);
					} else {
						text.setText(R.string.track_has_no_title);
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the new text is laid out, because ScrollView
							// clamps scrollTo to the current content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A stream goes to InfoLoader unless its URL matches lastErrorHtml. An asset is read
			// through a file descriptor, and any other file through StreamInfoTask. With no
			// pending item, an error toast is posted.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// hasNewErrorHtml is true when the URL differs from lastErrorHtml, which
					// TrackInfoCallback sets from the message of a failed fetch.
					if (hasNewErrorHtml(item.uri)) {
						pendingItem = item;
						// The callback reports a status through showTrackInfo and records fetch
						// and not-a-status errors in lastErrorHtml.
						final InfoLoader.MetadataListener listener = new TrackInfoCallback(Audio345374.this, item);
						final InfoLoader loader = new InfoLoader(listener);
						pendingTask = loader;
						loader.execute(new String[]{item.uri});
					} else {
						// The last attempt failed the same way; show the item without stream status
						showTrackInfo(item, StreamStatus.unknown());
					}
				} else {
					pendingItem = item;
					
					final MetadataCallback callback =
							new TrackInfoLoadedListener(Audio345374.this, item);
					
					if (item.isAsset()) {
						final AssetMetadataTask assetLoader = new AssetMetadataTask(callback);
						pendingTask = assetLoader;
						try {
							final String url = item.uri;
							// An asset in a playlist folder is opened as folder/uri; for example
							// folder "tones" and uri "a.mp3" give "tones/a.mp3", and an empty or
							// null folder leaves the uri unchanged.
							final String folder = playlist.folder;
							final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (final IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// Posted to the handler so the fallback dialog runs after this prepare
							// call has returned.
							if (handler != null) {
								handler.post(
										new TrackInfoFallbackRunnable(
												Audio345374.this, item));
							}
						}
					} else {
						final StreamInfoTask remoteLoader = new StreamInfoTask(callback);
						pendingTask = remoteLoader;
						remoteLoader.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and an error toast is shown
				// instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(Audio345374.this));
				}
			}
		}
	}
	
	/**
	 * Checks the repeat submenu entry that matches the stored repeat mode; OFF, or any other
	 * value, checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes are the sound groups passed by ensureStoragePermission. A grant sets the
	 * pending track as that sound, and the pending fields are cleared afterwards in every case,
	 * including for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case TYPE_RINGTONE:
				// An empty result array, which the platform delivers when the request is
				// interrupted, is treated as denied.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case TYPE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case TYPE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For an expandable list, picks up the manager's last recorded state when the activity returns
	 * from stopped: EXPANDED expands again, SAVED reloads within the one-day limit, and any other
	 * state does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.refresh();
			
			// Restart expansion if needed
			final PlaylistStatus loadStatus = Audio345374_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a recreation in progress, so onDestroy and onUserLeaveHint keep playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves everything onCreate reads back. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise the key is not written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored as a Parcelable so an interrupted fetch can be restarted after recreation.
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_7_HTML, lastErrorHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	/**
	 * Reads the player type, binds the soundboard service once, and registers the three receivers.
	 * Each registration is skipped when its receiver already exists, and onStop unregisters and
	 * nulls them, so every start and stop pair stays balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			// Bind to the soundboard service
			final Intent intent = new Intent(
					"com.selnoria.ML.ringtone.aja.soundboard.action.START", null,
					this, SoundboardService.class);
			intent.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds, unregisters the receivers and drops view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable
				&& !Audio345374_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbound whenever a bind was requested, also before it connected or after an unexpected
		// disconnect.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Free memory
		trackTitleView = null;
		// progressUpdater returns early once seekBar is null, which ends its repost loop.
		seekBar = null;
		// Collapses the refresh view and also clears the deferred-start flag.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(
			final int swatchColor, final int swatchTextColor) {
		// A swatch of -1 is ignored and the earlier value kept.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}
	
	/**
	 * Called when the user leaves by choice, for example with Home; playback is stopped unless a
	 * recreation is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !isRetaining) {
			if (audioService.isPlaying()) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Verify that the user has granted storage permission before setting a sound.
	 *
	 * @param type
	 * 		The context menu group of the selected sound type:
	 *        {@link Audio345374#TYPE_RINGTONE}, {@link Audio345374#TYPE_NOTIFICATION}
	 *        , {@link Audio345374#TYPE_ALARM}
	 * @param trackIndex
	 * 		The index of the selected track.
	 */
	private void ensureStoragePermission(final int type, final int trackIndex) {
		// The request is stored first so it survives the asynchronous permission flow. If storage
		// access is already granted, the sound is set at once and the request cleared; otherwise
		// the system is asked, after an explanation dialog when the platform advises one, and
		// onRequestPermissionsResult finishes with the group as the request code.
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int result =
				ContextCompat.checkSelfPermission(
						this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission)) {
				final String message =
						getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio345374.this,
												new String[]{permission},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel clears the pending request so no later callback
										// can act on it.
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{permission}, type);
			}
		} else {
			switch (type) {
				case TYPE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case TYPE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TYPE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared here because no permission callback will follow.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the user to allow this app to modify system settings before setting a sound.
	 *
	 * @param type
	 * 		The context menu group of the selected sound type.
	 * @param trackIndex
	 * 		The index of the selected track.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		// Records the request, explains it, and on OK opens the system modify-settings screen;
		// onActivityResult continues with the storage step if the user allowed it. Cancel or back
		// drops the pending request.
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the settings screen directly on this
								// app's entry.
								intent.setData(Uri.parse("package:com.selnoria.ML.ringtone.aja"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Asynchronously loads the current playlist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// maxAgeMillis is sent to the manager as the maximum age in milliseconds.
		final Intent loadIntent =
				new Intent("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.action.LOAD",
						null, this, Audio345374_PlaylistManager.class);
		// Uses the same file name as savePlaylist and expandPlaylist; changing one without the
		// others would point them at different files.
		loadIntent.putExtra(
				"com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME",
				"Audio345374_playlist.json");
		loadIntent.putExtra(
				"com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Shows the track info dialog with the specified info.
	 *
	 * @param item
	 * 		The <code>AudioItem</code> whose metadata was fetched.
	 * @param status
	 * 		The <code>StreamStatus</code> holding the metadata.
	 */
	void showTrackInfo(
			final AudioItem item, final StreamStatus status) {
		// The pending fetch is cleared first, and the dialog work is posted to handler so it runs
		// on the main thread. With a known status, the title gains the stream name after a blank
		// line, and the stream block lists online state, listeners, peak, maximum and bitrate, one
		// per line.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					final String shoutcastMetadata;
					// unknown() is compared by identity, so only that exact instance skips the
					// stream block.
					if (status != null && status != StreamStatus.unknown()) {
						final String eol = System.getProperty(
								"line.separator");
						if (status.getName().length() > 0) {
							// For example title "Radio" with name "Late Show" becomes "Radio", two
							// line separators, then "Late Show".
							trackInfoTitle = item.title
									+ eol + eol + status.getName();
						} else {
							trackInfoTitle = item.title;
						}
						// A serverStatus of 0 shows offline; any other value shows online.
						final int onlineStrId =
								status.serverStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline;
						final String onlineStatus = getString(onlineStrId);
						shoutcastMetadata =
								onlineStatus + eol +
										getString(
												R.string.metadata_current_listeners,
												status.currentListeners,
												status.uniqueListeners) + eol +
										getString(
												R.string.metadata_peak_listeners,
												status.peakListeners) + eol +
										getString(
												R.string.metadata_max_listeners,
												status.maxListeners) + eol +
										getString(
												R.string.metadata_bitrate,
												status.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastMetadata = "";
					}
					
					trackInfoShoutcast = shoutcastMetadata;
					// Artist, album and year are blanked so values from an earlier track are not
					// shown for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Shows a permission dialog.
	 *
	 * @param message
	 * 		The message to display in the dialog.
	 * @param okListener
	 * 		The listener for the dialog's buttons.
	 * @param cancelListener
	 * 		The listener for onCancel.
	 */
	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener okListener,
	                                  final DialogInterface.OnCancelListener cancelListener) {
		// okListener receives both buttons and tells them apart by the which value; the cancel
		// listener covers dismissal by back.
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message).
				setPositiveButton(android.R.string.ok, okListener).
				setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).
				create().show();
	}
	
	/**
	 * Checks whether a URL differs from the last error HTML.
	 *
	 * @param url
	 * 		The URL of the stream.
	 *
	 * @return True if the URL is not null and differs.
	 */
	final boolean hasNewErrorHtml(final String url) {
		// A null URL gives false; a null lastErrorHtml makes any non-null URL count as new.
		return url != null && !url.equals(lastErrorHtml);
	}
	
	/**
	 * Sets the repeat mode, stores it in the preferences and shows a message.
	 *
	 * @param mode
	 * 		The new mode.
	 * @param message
	 * 		The message to show, or <code>null</code> for none.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Applies the mode to the service and the playlist, then writes its name to the shared
		// preferences file that getRepeatMode reads, so it outlives this activity; commit writes
		// synchronously. One Toast is reused, so rapid taps replace its text instead of queuing
		// new toasts.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences sharedPreferences = getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Moves the service's current track into a newly loaded playlist and hands it to the service.
	 *
	 * @param loadedList
	 * 		The loaded playlist.
	 */
	private void copyCurrentTrackToPlaylist(final Playlist loadedList) {
		// With a bound service whose list is non-null, the method returns early, leaving the
		// service untouched, when that list differs from this screen's in content and is not the
		// same playlist as the loaded one. Otherwise it finds the service's track in the loaded
		// list, first by the service index if it still matches, else by item and then by URI, and
		// makes it current. For example, service index 3 whose item no longer matches and indexOf
		// giving 5 makes 5 current. The position is then copied and the list handed to the
		// service.
		if (audioService != null && loadedList != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.verifyState();
				if (!serviceList.contentEquals(playlist)) {
					if (!serviceList.isSameAs(loadedList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedList.indexOf(currentItem);
							if (index == -1) {
								// If the item and URI lookups both give -1, the index is invalid
								// and the loaded list keeps its own current index.
								index = loadedList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedList.isValidIndex(index)) {
						loadedList.setCurrentIndex(index);
					}
				}
				// The playlist position is copied even when the content matches, so the row indicators
				// stay right.
				loadedList.position = audioService.getPlaylistPosition();
			}
			audioService.setPlaylist(loadedList);
			audioService.playbackSource = 1;
		}
	}
	
	/**
	 * Asks the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylist() {
		// Seeds the manager's static current playlist with a list built without resources but
		// carrying the id, type, modes and class name, then sends the resource array ids to fill
		// it; SAVE_AFTER_EXPANDING asks for the result to be stored in the same file. The refresh
		// animation starts now and stops on EXPANDED or on an expansion error.
		final Intent intent = new Intent(
				"com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio345374_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio345374/playlist_820337_633959_345374";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio345374_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio345374_track_files);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio345374_track_titles);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio345374_track_descriptions);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio345374_track_types);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME",
				"Audio345374_playlist.json");
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Gets the analytics event name for this activity.
	 */
	private static String getAnalyticsEventName() {
		// Lower-cases the type string, giving "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}
	
	/**
	 * Updates the list.
	 */
	private void updateList() {
		// Creates the adapter on first use and afterwards only swaps its playlist, so the
		// RecyclerView keeps one adapter. It then scrolls to the row saved by saveScrollPosition,
		// or 0 if none was saved, and when a first play is pending starts track 0 if the service
		// is idle or paused on another list.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio345374));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore scroll position
		final SharedPreferences sharedPreferences =
				getPreferences(
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final int startIndex =
					sharedPreferences.getInt(
							"listIndex",
							0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(startIndex);
			}
		}
		
		if (refreshPending
				&& playlist != null
				&& audioService != null) {
			final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so this reads: idle, or paused on a different playlist.
			if (audioService.isIdle()
					|| audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
			// Cleared even when nothing was started, so the request is used at most once.
			refreshPending = false;
		}
	}
	
	/**
	 * Gets the repeat mode from the preferences, falling back to the playlist or the service.
	 *
	 * @return The <code>RepeatMode</code>.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored mode name from the shared preferences file and defaults to OFF; valueOf
		// throws IllegalArgumentException if the stored text is not a RepeatMode name. The
		// playlist and service fallbacks are reached only when getSharedPreferences returns null.
		Playlist.RepeatMode repeatMode;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Gets the shuffle mode; always sequential.
	 *
	 * @return The <code>ShuffleMode</code>.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Sets the title in the title bar.
	 *
	 * @param title
	 * 		The title text.
	 */
	private void setTrackTitle(final String title) {
		// statusText is kept even when no view exists, so onSaveInstanceState still saves it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Starts the refresh animation, or defers it until the refresh menu item is ready.
	 */
	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu has found the refresh item, the request is kept in
		// startProgressWhenReady and carried out there.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		// Clearing the flag also cancels a start that is still waiting for the menu.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Starts player service to play a particular position in the current playlist.
	 *
	 * @param position
	 * 		The item position.
	 */
	private void playTrack(final int position) {
		// Sets the list's current index before the lookup, hands the list to the service and sends
		// a play Intent with the index; if the connection is down, a bind is also requested with
		// that same Intent. Nothing is sent when the adapter has no item at the position or the
		// service reference is null.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(position);
		} else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playbackSource = 1;
				audioService.setAutoplay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached view makes setTrackTitle look it up again.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Sets the selected track as a sound for type specified. Starts the <code>SetRingtoneService</code>
	 * to do the work.
	 *
	 * @param position
	 * 		The position of the track in the playlist.
	 * @param type
	 * 		The type of ringtone being selected:
	 *        {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}
	 *        , {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setTrackAsSound(final int position, final int type) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and telephony is present for the ringtone type; each
		// failure shows its own toast. On success SetRingtoneService receives the item, the
		// playlist folder and the RingtoneManager type.
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					// Notification and alarm sounds can be set on devices without a phone radio;
					// only ringtones need one.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
						
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gets the label to display in the UI for the type of sound.
	 *
	 * @param type
	 * 		The <code>RingtoneManager</code> type of sound.
	 *
	 * @return The label, e.g. Alarm.
	 */
	private String getSoundTypeLabel(final int type) {
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		final int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Asynchronously saves the current playlist.
	 */
	private void savePlaylist() {
		// The list reaches the manager through its static current playlist, set before the SAVE
		// Intent is sent; the Intent itself carries only the file name.
		final Intent saveIntent = new Intent("com.selnoria.ML.ringtone.aja.Audio345374.PlaylistManager.action.SAVE",
				null, this, Audio345374_PlaylistManager.class);
		saveIntent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345374_playlist.json");
		Audio345374_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Saves the scroll position.
	 */
	private void saveScrollPosition() {
		// Stores the first fully visible row under listIndex in this activity's private
		// preferences, or 0 when no row is fully visible, such as one row taller than the screen;
		// updateList scrolls back to it.
		if (layoutManager != null) {
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences sharedPreferences =
					getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor =
						sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Determines if the playlist displayed in this activity is the one playing in <code>AudioService</code>.
	 *
	 * @return True if it is.
	 */
	private boolean isPlayingPlaylist() {
		// False while the service is not bound or no list exists; otherwise the result comes from
		// Playlist.isSameAs.
		return audioService != null && playlist != null &&
				playlist.isSameAs(
						audioService.getPlaylist());
	}
	
	/**
	 * Whether or not the app can set ringtones etc. True until API&nbsp;23, otherwise
	 * uses {@link Settings.System#canWrite(Context)}.
	 *
	 * @return True if it could.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Determines if the device has Telephony services.
	 *
	 * @return {@code True} if it does.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the
		// device has no phone.
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}

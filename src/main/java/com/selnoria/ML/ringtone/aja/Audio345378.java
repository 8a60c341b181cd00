/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and lets the user play,
 * pause, skip, repeat, share or set a track as ringtone, notification or alarm sound. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio345378_PlaylistManager. The manager's broadcasts come back to PlaylistManagerReceiver,
 * which replaces the activity's playlist and syncs it to the audio service. Playback commands go
 * to the bound audio service as Intents started with startService, while the bound reference is
 * used for state queries. Setting a sound passes through a write-settings check and then a
 * storage-permission check, with the pending action held in pendingRequestCode and
 * pendingTrackIndex until a result callback resumes it. Track details are fetched behind a
 * progress dialog and shown in an info dialog whose fields survive recreation through the saved
 * instance state.
 */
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

public class Audio345378 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

	// Request codes for set audio permissions
	private static final int REQWRITE_RINGTONE = 1;
	private static final int REQWRITE_NOTIFICATION_SOUND = 2;
	private static final int REQWRITE_ALARM_SOUND = 3;
	/**
	 * REQWRITE_SETTINGS is only the startActivityForResult code for the system write-settings
	 * screen and stays apart from 1–3, so onActivityResult can tell it from the others. Codes 1–3
	 * double as permission request codes and pick the sound type in setSoundWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQWRITE_SETTINGS = 50;

	/**
	 * Ids for the managed-dialog path (showDialog, onCreateDialog, onPrepareDialog); preparing
	 * DIALOG_PROGRESS is also what starts a metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean sDefaultFlag = true;
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * -1 means the language has not been looked up yet; onCreate fills it from Localization, and
	 * the share paths pass it to getAppName.
	 */
	int languageId = -1;
	/**
	 * Holds the value InfoLoader passed to onError for a fetch or not-status failure; isNewHtml
	 * compares a live stream's uri with it, and an equal uri skips the status request. It is saved
	 * and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop; an action other than these two matches neither branch.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// File was successfully written and set as an audio file

			} else if ("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR".equals(action)) {
				// An error occurred

			}
		}
	}
	
	/**
	 * Non-null only between onStart and onStop, which is what keeps onStart from registering the
	 * receiver twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	// Variables needed to store and recall the original permissions request in case user must
	// confirm the request on app settings
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no request is waiting; the paths that finish or abandon a request
	 * reset both fields together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Taken from the binder in audioConnection and set to null in onDestroy; most methods test it
	 * for null because user actions can arrive before the connection is made.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set only by cacheConnection; when it is null, the download and delete menu actions send
	 * their request as an Intent to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it selects
	 * the load/expand path in onCreate and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the service connection starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
	 * on a configuration change, so onDestroy and onUserLeaveHint keep playback going; onPause
	 * clears it again.
	 */
	private boolean configRetained;
	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * Reused by setRepeatMode so repeated toggles replace the text of one toast rather than
	 * creating a new toast each time.
	 */
	private Toast toast = null;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private int toolbarColor;
	private String statusText;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private Placeholder cacheHelper;
	/**
	 * bindRequested marks a bindService call that onStop must undo with unbindService, while
	 * serviceBound tracks a live connection; onStart binds only when both are false.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Null until the menu is created or when the playlist cannot be refreshed; expandRefreshAction
	 * then only records progressActive.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh indicator should be shown once the menu exists; it is saved across
	 * recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread, where dialogs and views may be changed.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Cancelled and cleared in onStop so its background loop stops when the screen is no longer
	 * visible.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Display rotation seen in onCreate; onPause compares with it to tell a rotation from leaving
	 * the screen. It stays -1 when no display was found, and since rotations are 0–3 onPause then
	 * never stops playback.
	 */
	private int lastRotation = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Supplies the string-array resource of parent class names to the base activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates audio_main, the layout in which onCreate looks up R.id.recycler and
	 * R.id.contentAdLayout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio345378_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * Lowercases the activity type and appends a suffix, giving "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Sets up the list, restores the info-dialog and menu state from the bundle, and then chooses
	 * how to obtain the playlist. If the manager is not loading, an expandable playlist is
	 * requested from it and a plain one is built from the resource arrays right away. If the
	 * manager is loading, the flags are recomputed for a fresh start and the refresh indicator is
	 * shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio345378_activity_title);
		this.playlistView = findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.languageId == -1) {
			this.languageId = Localization.getLanguageId(this);
		}
		// Becomes true when the bundle says the info dialog was up or a fetch (pendingItem) was in
		// progress; it then blocks a reload that would replace the playlist under the dialog.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is applied to the title view at once, so an earlier error
			// message stays visible after rotation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setStatusText(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// Any play-on-refresh request from before recreation is dropped.
		this.refreshPending = false;
		// While the manager is busy loading, a second load is not started; its broadcast will
		// reach the receiver registered in onStart.
		if (!Audio345378_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio345378_track_types,
					R.array.Audio345378_track_files);
			if (this.playlistExpandable) {
				// The age limit passed is 86400000 ms (one day, the same value onRestart writes as
				// 1000*60*60*24), or 0 while track info is shown or being restored.
				this.needRefresh = true;
				// Reload a fresh playlist unless track info is being shown or restored
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays; the
				// id is the same as in expandPlaylist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio345378/playlist_820337_633959_345378";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio345378_track_files,
						R.array.Audio345378_track_titles,
						R.array.Audio345378_track_descriptions,
						R.array.Audio345378_track_types);
				// The modes come from loadShuffleMode and loadRepeatMode, so a rebuilt list keeps
				// the repeat mode stored in preferences.
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = this.loadShuffleMode();
				trackBuilder.repeatMode = this.loadRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				// refreshList then attaches the adapter for the newly built playlist and restores
				// the saved scroll row.
				this.playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// With no saved state the fields still hold their defaults, so the expandable flag is
			// recomputed; with saved state the restored values are kept.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio345378_track_types, R.array.Audio345378_track_files);
			}
			// Shows the refresh indicator while the manager is still expanding, so a recreated
			// screen keeps it until PLAYLIST_EXPANDED or an expand error arrives.
			if (Audio345378_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation stored here is what onPause compares against.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	/**
	 * The playlist does not travel in the Intent: setCurrentPlaylist hands it over in memory
	 * before startService, and the SAVE action tells the manager to write it to
	 * Audio345378_playlist.json. The result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.SAVE", null, this,
				Audio345378_PlaylistManager.class);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345378_playlist.json");
		// Pass the playlist to the PlaylistManager in memory.
		Audio345378_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to read Audio345378_playlist.json with an age limit in milliseconds. The
	 * outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.LOAD", null, this,
				Audio345378_PlaylistManager.class);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345378_playlist.json");
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(intent);
	}

	/**
	 * Hands the manager a playlist built from an expander with only the id, modes and class name
	 * set. It passes the four resource array ids so the manager can fill the playlist, and
	 * SAVE_AFTER_EXPANDING asks it to persist the result. The refresh indicator shown here is
	 * collapsed on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio345378_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio345378/playlist_820337_633959_345378";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.activityClassName = this.getClass().getName();
		// Pass the playlist to the PlaylistManager in memory.
		Audio345378_PlaylistManager.setCurrentPlaylist(expander.build());
		// Pass resource IDs as Intent extras so that the PlaylistManager can access resources for this app.
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio345378_track_files);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio345378_track_titles);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio345378_track_descriptions);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio345378_track_types);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345378_playlist.json");
		// The indicator is started after the request, so a menu created later still picks it up
		// through progressActive.
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by saveScrollPosition (0 if none). It returns early if the list view does
	 * not exist.
	 */
	private void refreshList() {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio345378));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// getPreferences uses a preference file private to this activity, the same one
		// saveScrollPosition writes.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// A pending play request starts track 0 when the service is idle, or paused on a different
		// playlist; a service paused on this playlist is left to resume. The flag is cleared only
		// when playlist and service both exist, so the request waits for audioConnection.
		if (refreshPending && playlist != null && audioService != null) {
			// Start from the first track if the service is idle, or paused on another playlist.
			boolean isServicePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isIdle() || (audioService.isPaused() && !isServicePlayingPlaylist)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens before the service is bound. A service with no playlist simply receives
		// the new one. If its content equals this.playlist, only the playback position is copied.
		// If content differs but isSameAs matches, the new playlist takes over the service's
		// current track. A service playlist that is neither equal nor the same is left untouched,
		// and the method returns without calling setPlaylist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.contentEquals(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the playing item;
					// otherwise the item is searched by identity and then by uri. Example: the
					// service is at index 3 but the playing item is now at 5 in the new list, so
					// indexOf yields 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback position is copied whenever the service had a playlist, whichever
				// branch ran above.
				newPlaylist.position = this.audioService.getPlaylistPosition();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playbackSource = 1;
		}
	}

	// Sets the repeat mode on the service and playlist and stores it in the preferences
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the playlist and the shared preference file that
		// loadRepeatMode reads, so it outlives this activity. A null or empty message skips the
		// toast, as the options-menu paths do.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = this.getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next loadRepeatMode, for example in
				// onPrepareOptionsMenu, sees the new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (this.toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reads the stored enum name, with OFF as the default when nothing is stored. The playlist and
	 * service fallbacks apply only when the preference file cannot be obtained.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = this.getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException for text that is not a RepeatMode
			// constant, so only names written by setRepeatMode belong under REPEAT_MODE.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL for every call, so built, loaded and expanded playlists all play in
	 * order.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Audio345378 does not have a menu item for the shuffle mode.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row. NO_POSITION, as for an empty or not yet laid out list,
	 * is stored as 0, which refreshList reads back. It is called from onPause and before a
	 * refresh.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether or not it is playing;
	 * it gates prev, next and the service receiver.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	// Convenience method used in multiple places
	private boolean canWriteSettings() {
		// Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Counts as present unless the telephony manager reports PHONE_TYPE_NONE, so a null manager
	 * also counts as present. It hides and refuses the ringtone option on devices without a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null && tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * expandActionView shows the refresh item's action view as the progress indicator. With a menu
	 * the flag is cleared at once; without one, onCreateOptionsMenu calls this again after it
	 * finds refreshMenuItem.
	 */
	private void expandRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressActive = false;
		} else {
			// Menu is not set yet, so set flag to start progress indicator
			// when the menu is first set.
			this.progressActive = true;
		}
	}

	/**
	 * Clears the flag even when there is no menu, so a later onCreateOptionsMenu does not show the
	 * indicator.
	 */
	private void collapseRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressActive = false;
	}

	/**
	 * Keeps the text in statusText for onSaveInstanceState. The title view is looked up once and
	 * reused until playTrackAt or onStop sets it to null.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * False without a cache service or for a null or empty uri; otherwise it checks whether the
	 * path the cache service gives for the uri exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getItemPath(uri)).exists();
	}

	/**
	 * On connect, a service playlist that isSameAs this one is adopted, so list and service share
	 * one object and its current index. A service with no playlist or an empty one receives this
	 * playlist instead. Autoplay is switched off in both cases, and a pending refresh then starts
	 * track 0. A service holding a different non-empty playlist is left alone, and nothing happens
	 * while the activity has no playlist yet.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playbackSource = 1;
						audioService.setAutoplay(false);
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playbackSource = 1;
					audioService.setAutoplay(false);
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, asks the cache service to load the state file Audio345378_cache.dat; on
	 * disconnect, cacheHelper is cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The load is requested on each connection, so a rebind reloads the cache state.
			cacheService.requestLoad("Audio345378_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Toggles the visibility of the current time view on every tick
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returns without reposting, which ends the update loop once the service is gone.
			if (audioService == null) return;
			if (seekBar != null) {
				int currentTime = audioService.getPosition();
				// -1 from getPosition means no position is known. The bar is given -1, which
				// ProgressBar clamps to its minimum, and the time shows 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String formattedCurrentTime = TimeFormatter.format(currentTime);
						currentTimeView.setText(formattedCurrentTime);
					}
				} else {
					seekBar.setProgress(currentTime);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				// Reposts itself every 1000 ms only while playing, so the loop ends after a pause
				// or stop and must be posted again to resume.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The item whose details the progress dialog is fetching. It is saved as a parcelable so a
	 * recreated screen can resume the fetch, and cleared when the results arrive or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The trackInfo fields hold the text of the info dialog and are saved in the bundle, so
	 * onPrepareDialog can redraw the dialog after recreation; an empty value hides its section.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog; it is null until the info dialog
	 * has been created.
	 */
	private View trackInfoView;

	/**
	 * False for null or for a value equal to lastBadHtml; while lastBadHtml is null, any non-null
	 * value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Both buttons share okListener, which tells them apart by its which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); cancelListener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	// Requests WRITE_SETTINGS permission so we can set the audio file as a ringtone or notification
	// sound.
	private void promptWriteSettings(int requestCode, int position) {
		// Stored before the dialog so onActivityResult can resume the same request when the system
		// settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the write-settings page for this app alone.
							intent.setData(Uri.parse("package:com.selnoria.ML.ringtone.aja"));
							// The result returns to onActivityResult under REQWRITE_SETTINGS.
							startActivityForResult(intent, REQWRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Reset pending request code and position so
							// they won't be used later.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Fills the info fields from a stream status and opens the info dialog, posting the work to
	 * the handler so it runs on the main thread. The status summary is first built in
	 * trackInfoDescription and then moved to the stream-status field, after which the description
	 * field takes the item's own description. Artist, album and year are cleared, and the progress
	 * dialog is removed first.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus info) {
		this.infoTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio345378.this.removeDialog(DIALOG_PROGRESS);
					String ls = System.getProperty("line.separator");
					// An info object that is, by reference, the StreamStatus.unknown() instance is
					// treated the same as null.
					if (info != null && info != StreamStatus.unknown()) {
						// With a non-empty server name the title becomes the item title, two line
						// separators, then the name; with an empty name it is the item title
						// alone.
						Audio345378.this.trackInfoTitle = info.getName().length() > 0 ?
								(item.title + ls + ls + info.getName()) : item.title;
						// A serverStatus of 0 reads as offline and any other value as online; the
						// listener counts, peak, maximum and bitrate follow, one per line.
						Audio345378.this.trackInfoDescription = Audio345378.this.getString(info.serverStatus == 0
								? R.string.metadata_status_offline : R.string.metadata_status_online)
								+ ls + Audio345378.this.getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + ls + Audio345378.this.getString(R.string.metadata_peak_listeners,
												info.peakListeners) + ls + Audio345378.this.getString(R.string.metadata_max_listeners,
														info.maxListeners) + ls + Audio345378.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Audio345378.this.trackInfoTitle = item.title;
						Audio345378.this.trackInfoDescription = "";
					}
					Audio345378.this.trackInfoArtist = "";
					Audio345378.this.trackInfoAlbum = "";
					Audio345378.this.trackInfoYear = "";
					// Moving the summary here shows it in the stream-status section and frees the
					// description section for the item's own text.
					Audio345378.this.trackInfoShoutcast = Audio345378.this.trackInfoDescription;
					Audio345378.this.trackInfoDescription = item.description;
					Audio345378.this.trackInfoScrollY = 0;
					Audio345378.this.showingTrackInfo = true;
					Audio345378.this.showDialog(DIALOG_TRACK_INFO);
					Audio345378.this.isNewHtml(item.uri);
				}
			});
		}
	}

	// Checks the storage permission before setting the track as a sound; the
	// pending fields are reset once the request is handled.
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// There are three outcomes. With storage permission the action runs now. If the system
		// suggests a rationale, a confirm dialog asks first and its positive button requests the
		// permission under pendingRequestCode. Otherwise the permission is requested directly. In
		// both request paths the pending fields stay set, so onRequestPermissionsResult can read
		// pendingTrackIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed; the result of the
				// request is returned to onRequestPermissionsResult.
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio345378.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Reset pending request code and position so
								// they won't be used later.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							}
						}
					},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code runs nothing
		// but still clears the pending fields.
		switch (requestCode) {
		case REQWRITE_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQWRITE_NOTIFICATION_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQWRITE_ALARM_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Reset pending request code and position so they won't be used later.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Handle clicks on items in the playlist
	@Override
	public void onTrackSelected(final int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current on the playlist. If the adapter has an item there and the
	 * service is bound, it gives the whole playlist to the service and starts it with the play
	 * action and TRACK_INDEX. Without a bound service, the only effect is the playlist's new
	 * current index.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		if (adapter != null) item = adapter.getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playbackSource = 1;
			audioService.setAutoplay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null; // Force UI to re-establish references

			// The same play Intent is reused to bind when no connection is live, and bindRequested
			// makes onStop unbind it.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the item is valid, it is
	 * not a live stream, and for ringtones that the device has a phone. The first failure shows a
	 * toast and stops. On success SetRingtoneService receives the item, the playlist's folder and
	 * the RingtoneManager type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType) {
		// Get external storage state
		boolean bStorageIsWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!bStorageIsWriteable) {
			CharSequence message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range position leaves item null, which leads to the could-not-get-item toast.
		boolean validData = playlist.isValidIndex(position);
		AudioItem item = null;
		if (validData) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		} else if (item.type.isLiveStream()) {
			// Streaming items cannot be set as a sound
			CharSequence message = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			// If there is no phone, do not try to set a ringtone
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other type throws
	 * IllegalArgumentException, so only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM may be
	 * passed.
	 */
	private String soundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		String name = this.getString(resId);
		return name;
	}


	/**
	 * Each item's id carries the track position and its group id the action, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position. Example:
	 * long-pressing row 4 on a phone with all show flags set adds (group, id) pairs (1,4), (2,4),
	 * (3,4) and (4,4); without telephony, (1,4) is left out.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
			if (this.showRingtoneItem && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationItem)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmItem)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareItem) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each time the menu is shown, checks the repeat submenu entry that matches the stored mode;
	 * OFF and any unlisted mode select repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSub = repeatMenu.getSubMenu();
			if (repeatSub != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatSub.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Updates the cache states of the playlist's items to match storage and playback.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the owner's playlist,
		 * cacheService and audioService from the worker thread without a null check on owner.
		 */
		Audio345378 owner;
		
		/**
		 * Walks the playlist on the background thread and returns TRUE when any cache entry was
		 * changed, which tells onPostExecute to redraw the list. Cancellation is checked on each
		 * pass of the loop, so a cancel from onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = this.owner.playlist;
			boolean refreshNeeded = false;
			if (ownerPlaylist != null && this.owner.cacheService != null) {
				boolean storageAvailable = CachePolicy.isAllowed();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (this.owner.audioService != null) {
					// When the service is on another playlist, items are compared against
					// AudioItem.empty() instead of the service's item.
					boolean currentPlaylistIsCurrent = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylistIsCurrent ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = this.owner.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameAs(currentItem);
							if (this.owner.cacheService.hasItem(uri)) {
								// Example: an entry marked fileAvailable while CachePolicy
								// disallows storage has its flag cleared even if the file is still
								// on disk.
								CacheItem cacheItem = this.owner.cacheService.getItem(uri);
								// The cached file is gone or storage is unavailable
								if (cacheItem.fileAvailable && !(storageAvailable && this.owner.cachedFileExists(uri))) {
									this.owner.cacheService.setItemFlag(uri, false);
									refreshNeeded = true;
								}
								CacheItem.Status state = cacheItem.status;
								// With auto-download on, queued entries that are downloadable and
								// not live are started, using the same call as the download-only
								// menu item.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.owner.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!currentPlaylistIsCurrent || !itemIsCurrent)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item of this playlist is reset to STOPPED.
									this.owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									refreshNeeded = true;
								}
							}
							// Set cache state to match the item being played
							if (currentPlaylistIsCurrent && itemIsCurrent) {
								AudioCacheService cache = this.owner.cacheService;
								CacheItem.Status currentState;
								// For the current item the cache status follows the service:
								// STREAMING or PLAYING while playing and PAUSED when paused; when
								// neither applies, continue skips the update.
								if (this.owner.audioService.isPlaying()) {
									currentState = this.owner.audioService.isStreaming()
										? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								} else if (this.owner.audioService.isPaused()) {
									currentState = CacheItem.Status.PAUSED;
								} else {
									continue;
								}
								cache.setItemStatus(uri, currentState);
								refreshNeeded = true;
							}
						}
					}
				} else {
					// The audio service is not yet available, so only
					// check whether cached files are still available.
					int playlistSize = this.owner.playlist.size();
					for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.owner.cacheService.hasItem(uri) && this.owner.cacheService.getItem(uri).fileAvailable
									&& !(storageAvailable && this.owner.cachedFileExists(uri))) {
								this.owner.cacheService.setItemFlag(uri, false);
								refreshNeeded = true;
							}
						}
					}
				}
			}
			// The flag is boxed because this raw AsyncTask returns Object.
			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged result leaves the list as it
		 * is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.owner.playlistView != null) {
				RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    /**
     * Creates each managed dialog once per id; later showDialog calls reuse it and only
     * onPrepareDialog runs again, which is why the text is filled there. The info dialog's OK
     * button and cancel both clear showingTrackInfo. Cancelling the progress dialog while a fetch
     * is running cancels the fetch, clears pendingItem and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case DIALOG_TRACK_INFO:
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		Audio345378.this.showingTrackInfo = false;
	            	}
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	@Override
	            	public void onCancel(DialogInterface dialog) {
	            		Audio345378.this.showingTrackInfo = false;
	            	}
	            })
	            .create();
    	case DIALOG_PROGRESS:
    		ProgressDialog progress = new ProgressDialog(this);
    		progress.setMessage(this.getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				if (Audio345378.this.infoTask != null) {
    					Audio345378.this.infoTask.cancel(true);
    					Audio345378.this.infoTask = null;
    					Audio345378.this.pendingItem = null;
    					Audio345378.this.removeDialog(DIALOG_PROGRESS);
    				}
    			}
    		});
    		return progress;
    	default:
    		return super.onCreateDialog(id);
    	}
    }
    
    /**
     * For the info dialog, fills each section from the trackInfo fields; a null or empty value
     * hides that section's heading, line and text. For the progress dialog, preparing it starts
     * the fetch for pendingItem. Live streams go to InfoLoader unless their uri matches
     * lastBadHtml, assets go to AssetMetadataTask, and other items go to StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case DIALOG_TRACK_INFO: {
        	// Nothing is filled unless track info is meant to be shown and the view has been
        	// inflated.
        	if (!this.showingTrackInfo || this.trackInfoView == null) return;
            
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
            	titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
            } else {
            	if (artistHeading != null) {
            		artistHeading.setVisibility(View.GONE);
            	}
            	if (artistLine != null) {
            		artistLine.setVisibility(View.GONE);
            	}
            	if (artistText != null) {
            		artistText.setVisibility(View.GONE);
            	}
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
            } else {
            	if (albumHeading != null) {
            		albumHeading.setVisibility(View.GONE);
            	}
            	if (albumLine != null) {
            		albumLine.setVisibility(View.GONE);
            	}
            	if (albumText != null) {
            		albumText.setVisibility(View.GONE);
            	}
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
            } else {
            	if (yearHeading != null) {
            		yearHeading.setVisibility(View.GONE);
            	}
            	if (yearLine != null) {
            		yearLine.setVisibility(View.GONE);
            	}
            	if (yearText != null) {
            		yearText.setVisibility(View.GONE);
            	}
            }
            
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            	if (shoutcastHeading != null) {
            		shoutcastHeading.setVisibility(View.VISIBLE);
            	}
            	if (shoutcastLine != null) {
            		shoutcastLine.setVisibility(View.VISIBLE);
            	}
            	if (shoutcastText != null) {
            		shoutcastText.setText(this.trackInfoShoutcast);
            		shoutcastText.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (shoutcastHeading != null) {
            		shoutcastHeading.setVisibility(View.GONE);
            	}
            	if (shoutcastLine != null) {
            		shoutcastLine.setVisibility(View.GONE);
            	}
            	if (shoutcastText != null) {
            		shoutcastText.setVisibility(View.GONE);
            	}
            }
            
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied only when a description section is shown.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the saved scroll position once the view is laid out
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio345378.this.trackInfoScrollY);
							}
						});
					}
				}
            } else {
            	if (descriptionHeading != null) {
            		descriptionHeading.setVisibility(View.GONE);
            	}
            	if (descriptionLine != null) {
            		descriptionLine.setVisibility(View.GONE);
            	}
            	if (descriptionText != null) {
            		descriptionText.setVisibility(View.GONE);
            	}
            }
			break; }
		case DIALOG_PROGRESS: {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Only a uri that differs from lastBadHtml triggers a status request. A
					// known-bad uri goes straight to the dialog with StreamStatus.unknown(), which
					// showTrackInfo treats as no status.
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						// onStatus goes through showTrackInfo, which removes the progress dialog
						// on the main thread.
						InfoLoader.MetadataListener metadataListener = new InfoLoader.MetadataListener() {
							    @Override
							    public void onStatus(StreamStatus shoutcastInfo) {
							    	Audio345378.this.showTrackInfo(item, shoutcastInfo);
							    }
							
							    @Override
							    public void onError(String html, int error) {
							    	// These statuses mark the page as bad so it is not requested again
							        if (error != InfoLoader.ERROR_FETCH && error != InfoLoader.ERROR_NOT_STATUS) {
							        	return;
							        }
							        Audio345378.this.lastBadHtml = html;
							    }
							};
						InfoLoader metadataTask = new InfoLoader(metadataListener);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, StreamStatus.unknown());
					return;
				}
				this.pendingItem = item;
				// Shared by the asset and stream paths: it removes the progress dialog, fills
				// artist, album and year from the result or blanks them for null, and opens the
				// info dialog.
				MetadataCallback metadataCallback = new MetadataCallback() {
					@Override
					public void onMetadataReady(TrackMetadata result) {
						Audio345378.this.removeDialog(DIALOG_PROGRESS);
						Audio345378.this.pendingItem = null;
						Audio345378.this.trackInfoTitle = item.title;
						if (result != null) {
							Audio345378.this.trackInfoArtist = result.artist;
							Audio345378.this.trackInfoAlbum = result.album;
							Audio345378.this.trackInfoYear = result.year;
						} else {
							Audio345378.this.trackInfoArtist = "";
							Audio345378.this.trackInfoAlbum = "";
							Audio345378.this.trackInfoYear = "";
						}
						Audio345378.this.trackInfoShoutcast = "";
						Audio345378.this.trackInfoDescription = item.description;
						Audio345378.this.trackInfoScrollY = 0;
						Audio345378.this.showingTrackInfo = true;
						Audio345378.this.infoTask = null;
						Audio345378.this.showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					this.infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = this.playlist.folder;
						// Example: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3" from
						// the assets; a null or empty folder uses the uri alone.
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio345378.this.removeDialog(DIALOG_PROGRESS);
									Audio345378.this.pendingItem = null;
									Audio345378.this.infoTask = null;
									Audio345378.this.trackInfoTitle = item.title;
									Audio345378.this.trackInfoArtist = "";
									Audio345378.this.trackInfoAlbum = "";
									Audio345378.this.trackInfoYear = "";
									Audio345378.this.trackInfoShoutcast = "";
									Audio345378.this.trackInfoDescription = item.description;
									Audio345378.this.trackInfoScrollY = 0;
									Audio345378.this.showingTrackInfo = true;
									Audio345378.this.showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
				this.infoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, the progress dialog is removed and a toast reports that no
			// info could be fetched.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Audio345378.this.removeDialog(DIALOG_PROGRESS);
						Toast.makeText(Audio345378.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break; }
		default:
			break;
		}
    }
    
    /**
     * Inflates the menu and keeps the share action in the toolbar or removes it. It keeps refresh
     * only for refreshable playlists and shows the indicator again if progressActive was set
     * before the menu existed. The base class receives the inflater and menu through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
        	MenuItem shareAction = menu.findItem(R.id.share);
        	if (shareAction != null) {
	    		shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareAction != null) {
	    			shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareAction.setIcon(R.drawable.ic_share_black_24dp);
	    		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored only here, so expandRefreshAction works only after this has
        // run.
        if (this.needRefresh) {
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) expandRefreshAction();
        } else {
        	// Playlist does not support refreshing
        	this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * On return from the write-settings screen, a granted permission with a pending request
     * continues in setSoundWithPermission, which then checks storage permission. A refusal drops
     * the pending request. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQWRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			// Okay to perform operation, since user just granted permission.
    			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
	    			setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
    			}
    		} else {
                // Reset pending position so it won't be used later.
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The request code picks the sound type and pendingTrackIndex picks the track. An empty
     * grantResults, as for an interrupted request, or a denial does nothing. The pending fields
     * are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQWRITE_RINGTONE:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQWRITE_NOTIFICATION_SOUND:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQWRITE_ALARM_SOUND:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Reset pending request code and position so they won't be used later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles toolbar items; unhandled ids, and repeat items chosen without a playlist, fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}
			return true;

		case R.id.share:
			// Generate text for the Intent
			String description = "";
			// The share text prefers the service's current track: its title unless it equals the
			// no_track string, plus the uri when it is shareable. Otherwise the playlist's current
			// item goes through buildTrackDescription, and with neither, the app name is used.
			if (Audio345378.this.audioService != null && Audio345378.this.audioService.hasCurrentTrack()) {
				String title = Audio345378.this.audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += shareItem.uri;
				}
			} else if (Audio345378.this.playlist != null && Audio345378.this.playlist.getCurrentIndex() != -1) {
				AudioItem shareItem = playlist.getCurrentItem();
				description = buildTrackDescription(shareItem);
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, Localization.getAppName(this, languageId));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			return true;

		// Shuffle items break out of the switch and reach the base class.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		// The scroll row is saved first so refreshList can restore it once the expanded playlist
		// arrives.
		case R.id.refresh:
			this.saveScrollPosition();
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}

		if (!super.onOptionsItemSelected(item)) {
			return false;
		} else {
			return true;
		}
    }
    
	/**
	 * The transport buttons send Intents to the bound service, and each does nothing before the
	 * service connects.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int viewId = v.getId();
			// Play always gives this playlist to the service and starts at the playlist's current
			// index (0 without a playlist), so it can move the service off another playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playbackSource = 1;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// If audio service is playing this playlist,
				// send it the command; otherwise,
				// at least change the current track.
				if (this.isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// If audio service is playing this playlist,
				// send it the command; otherwise,
				// at least change the current track.
				if (this.isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = this.loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					CharSequence message = this.getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					CharSequence message = this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new mode and
				// showing its message.
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				CharSequence message;
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = this.getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message.toString());
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = this.getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message.toString());
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = this.getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message.toString());
					break;
				default:
					break;
				}
			}
		}
	}
    
    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdsHelper.loadContentAd(this, layout);
    }
    
	/**
	 * Playback is stopped when the activity is really finishing but kept across a configuration
	 * change (configRetained). Any running info fetch is cancelled and the service reference
	 * dropped; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stop playback unless the activity is only being recreated.
		if (this.audioService != null && !this.configRetained && audioService.isPlaying()) {
			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			startService(stopIntent);
		}
		
    	if (this.infoTask != null) {
    		this.infoTask.cancel(true);
    		this.infoTask = null;
    	}
    	this.pendingItem = null;
		this.audioService = null;
	}
	
	/**
	 * Stops playback when leaving the screen but not when rotating: if the rotation still equals
	 * the one seen in onCreate, the pause counts as leaving. Example: created at ROTATION_0 and
	 * turned to ROTATION_90, the values differ and music keeps playing. configRetained is cleared
	 * here and set again if a recreation follows.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.audioService != null && this.audioService.isPlaying()) {
			// Stop the audio player unless the display was rotated.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (this.lastRotation == rotation) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		this.saveScrollPosition();
		this.configRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On returning from the stopped state, an expandable playlist is re-synced from the manager's
	 * last status. EXPANDED expands again; SAVED reloads with a one-day age limit (1000·60·60·24 =
	 * 86,400,000 ms); any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdsHelper.refresh();
			PlaylistStatus status = Audio345378_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();	
			} else if (status == PlaylistStatus.SAVED) {
				final long loadExpiryMilliSecs = 1000 * 60 * 60 * 24;
				loadPlaylist(loadExpiryMilliSecs);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, and cancels the cache task.
	 * It unbinds the audio service only when bindRequested shows a bind was made, and unregisters
	 * the three receivers from onStart, nulling each so onStart can register them again. View
	 * references are dropped and the refresh indicator collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable && !Audio345378_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
    	if (this.bindRequested) {
    		unbindService(this.audioConnection);
    		this.serviceBound = false;
			this.bindRequested = false;
    	}

    	if (this.audioReceiver != null) {
    		unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
    	}
    	if (this.ringtoneReceiver != null) {
    		unregisterReceiver(this.ringtoneReceiver);
    		this.ringtoneReceiver = null;
    	}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
    	
		this.titleView = null;
		this.seekBar = null;
		
		this.collapseRefreshAction();
	}

    /**
     * Called only when the activity is recreated for a configuration change, between onStop and
     * onDestroy, so the flag tells onDestroy to keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }        
	
	/**
	 * Each key written here must match the one onCreate reads. The info dialog's scroll offset is
	 * captured only while the dialog is shown, and pendingItem is stored only when non-null;
	 * onCreate treats its presence as a fetch to resume.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * -1 is ignored, so the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int displayColor) {
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	/**
	 * Runs when the user leaves by their own action, such as the Home key, and stops playback
	 * unless a configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (this.audioService != null && !this.configRetained && this.audioService.isPlaying()) {
			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
	}
	
	/**
	 * Binds to SoundboardService with the START action unless a bind is live or already requested.
	 * It then registers receivers for service state, set-ringtone results and playlist-manager
	 * results. Each receiver field is null only while unregistered, so repeated onStart calls
	 * never register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		
	    if (!this.serviceBound && !this.bindRequested) {
	    	this.bindRequested = true;
			Intent intent = new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
	    if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED");
			filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED");
			filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED");
			filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}

	    if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Turns manager broadcasts into playlist updates. LOADED and EXPANDED both adopt the manager's
	 * in-memory playlist with the stored repeat and shuffle modes, sync it to the service and
	 * redraw the list. LOADED also saves it back, and EXPANDED collapses the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed against the old playlist before it is replaced: the
				// service is given the new one afterwards only if it had no playlist or the same
				// one.
				boolean updateService = Audio345378.this.audioService != null &&
						(Audio345378.this.audioService.getPlaylist() == null ||
						Audio345378.this.audioService.getPlaylist().isSameAs(Audio345378.this.playlist));
				Playlist.RepeatMode repeatMode = Audio345378.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio345378.this.loadShuffleMode();
				Playlist loadedPlaylist = Audio345378_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio345378.this.playlist = loadedPlaylist;
					Audio345378.this.playlist.repeatMode = repeatMode;
					Audio345378.this.playlist.shuffleMode = shuffleMode;
					Audio345378.this.syncServicePlaylist(Audio345378.this.playlist);
			    	Audio345378.this.refreshList();
					Audio345378.this.savePlaylist();
					if (updateService) {
						Audio345378.this.audioService.setPlaylist(Audio345378.this.playlist);
						Audio345378.this.audioService.playbackSource = 1;
					}
				}
			} else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved file is rebuilt by expanding the resource arrays.
				Audio345378.this.expandPlaylist();
			} else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = Audio345378.this.audioService != null &&
						(Audio345378.this.audioService.getPlaylist() == null ||
						Audio345378.this.audioService.getPlaylist().isSameAs(Audio345378.this.playlist));
				Playlist.RepeatMode repeatMode = Audio345378.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio345378.this.loadShuffleMode();
				Playlist loadedPlaylist = Audio345378_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio345378.this.playlist = loadedPlaylist;
					Audio345378.this.playlist.repeatMode = repeatMode;
					Audio345378.this.playlist.shuffleMode = shuffleMode;
					Audio345378.this.syncServicePlaylist(Audio345378.this.playlist);
			    	Audio345378.this.refreshList();
					if (updateService) {
						Audio345378.this.audioService.setPlaylist(Audio345378.this.playlist);
						Audio345378.this.audioService.playbackSource = 1;
					}
				}
		        Audio345378.this.collapseRefreshAction();
			}
			else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS");
				if (text != null) {
					// PlaylistStatus.valueOf throws for text that is not a constant name; only
					// ERROR_EXPANDING changes the screen, by collapsing the indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
					case ERROR_SAVING:
						// Error saving playlist
						break;
					case ERROR_LOADING:
						// Error loading playlist
						break;
					case ERROR_EXPANDING:
						// Error expanding playlist
						Audio345378.this.collapseRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Reacts only while the service holds this playlist. State changes redraw the list, position
	 * updates move the seek bar and time text, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() { }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Ignore broadcasts while the service is playing another playlist
			if (!Audio345378.this.isServicePlayingPlaylist()) {
				return;
			}

			if ("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.STATE");
				intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = Audio345378.this.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = 0;
				if (Audio345378.this.seekBar != null) {
					// The position extra is read only if the seek bar exists, defaulting to 0.
					seekPosition = intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.SEEK_POSITION", 0);
					Audio345378.this.seekBar.setProgress(seekPosition);
					if (Audio345378.this.currentTimeView == null) {
						Audio345378.this.currentTimeView = Audio345378.this.findViewById(R.id.time_current);
					}
					if (Audio345378.this.currentTimeView != null) {
						Audio345378.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selnoria.ML.ringtone.aja.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE");
				if (errorMessage != null) Audio345378.this.setStatusText(errorMessage);
			}
		}
	}
    
	/**
	 * Formats the title followed by album, artist and year in brackets, leaving out empty parts,
	 * then appends the uri if it is shareable and wraps the result in the listening_to string.
	 * Example: title "Rain", album "Live", artist "Band" and no year give "Rain (Live, Band)".
	 * Without a title the uri alone is used, and a null item gives listening_to with an empty
	 * argument.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				description = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// Without a title, describe the track by its address.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		description = this.getString(R.string.listening_to, description);
		return description;
	}
	
    /**
     * Decodes a context-menu choice, where the item id is the track position and the group id is
     * the action; id -1 goes straight to the base class. Groups 1–3 first need WRITE_SETTINGS: if
     * it is granted the storage check follows, and otherwise the user is sent to system settings
     * with the request remembered.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}
		
	    int position = item.getItemId();

	    // Handle the group
		switch (item.getGroupId()) {
		// pendingItem must be set before showDialog, because preparing the progress dialog reads
		// it to start the fetch.
		case 6: // track info
			if (this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(position);
				if (infoItem != null) {
					infoItem.type.isLiveStream();
					this.pendingItem = infoItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		// Before asking for storage permission, the ringtone path requires write-settings access;
		// notification and alarm below follow the same pattern.
		case 1: // set as ringtone
			if (this.showRingtoneItem) {
	            if (canWriteSettings()) {
	            	setSoundWithPermission(REQWRITE_RINGTONE, position);
	            } else {
		    		promptWriteSettings(REQWRITE_RINGTONE, position);
	            }
				return true;
			}
			// A hidden item falls out of the switch and returns true at the end.
			break;
		case 2: // set as notification sound
			if (this.showNotificationItem) {
		    	if (canWriteSettings()) {
		    		setSoundWithPermission(REQWRITE_NOTIFICATION_SOUND, position);
		    	} else {
		    		promptWriteSettings(REQWRITE_NOTIFICATION_SOUND, position);
		    	}
				return true;
			}
			break;
		case 3: // set as alarm sound
			if (this.showAlarmItem) {
		    	if (canWriteSettings()) {
		    		setSoundWithPermission(REQWRITE_ALARM_SOUND, position);
		    	} else {
		    		promptWriteSettings(REQWRITE_ALARM_SOUND, position);
		    	}
				return true;
			}
			break;
		case 4: // share
			if (this.showShareItem) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String description = buildTrackDescription(shareItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									Localization.getAppName(this, languageId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
					return true;
				}
			}
			break;
		// With the cache service connected, the download starts directly with autoplay; otherwise
		// an Intent carries the same request to AudioCacheService.
		case 11: // download and play
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", true);
						this.startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12: // download only
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.download(audioItem.uri, false, false);
						return true;
					}
					Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", false);
					this.startService(intent);
					return true;
				}
			}
			return true;
		case 13: // cancel download
			if (this.playlist != null && this.cacheService != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					this.cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		// Groups 14 and 15 both play the chosen track now.
		case 14:
		case 15: // play now
			this.playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pause and stop act only on the service's current track of this playlist; any other
			// row is ignored.
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
				this.audioService.playbackSource = 1;
				this.audioService.setAutoplay(false);
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(pauseIntent);
			}
			return true;
		case 17: // stop
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
				this.audioService.playbackSource = 1;
				this.audioService.setAutoplay(false);
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			return true;
		// For the service's current track, the playback state is cleared and the stored progress
		// reset to 0; for other tracks only the cached progress is reset, which needs the cache
		// service. The list is redrawn only when something changed.
		case 18: // rewind
			if (this.audioService != null && this.playlist != null) {
				boolean rewound = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playbackSource = 1;
					this.audioService.setAutoplay(false);
					this.audioService.clearPlaybackState();
					if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
					}
					rewound = true;
				} else if (this.cacheService != null) {
					this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			return true;
		case 19: // delete cached file
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", audioItem.uri);
					this.startService(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Reached only by hidden items of groups 1–4 or by a share that built no Intent.
		return true;
    }
}

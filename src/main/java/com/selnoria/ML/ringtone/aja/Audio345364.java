/*
 * Shows a list of audio tracks, plays them through a bound playback service, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, cache it or view its details. The
 * list either comes straight from resource arrays built in onCreate or, when Playlist.isExpandable
 * says so, from Audio345364_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE
 * intents and answers through PlaylistManagerReceiver, which replaces currentPlaylist and hands it
 * to the service. onStart binds the service and registers three receivers; onStop unbinds and
 * unregisters them, so service updates arrive only between those calls. Setting a sound passes a
 * write-settings check and then a storage permission request, with pendingRequestCode and
 * pendingItemIndex carrying the choice across system screens. Track details use two managed
 * dialogs: the loader starts a background fetch, and its callback fills the track fields and opens
 * the info dialog.
 */
package com.selnoria.ML.ringtone.aja;

import android.Manifest;
import android.app.Activity;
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

public class Audio345364 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackContextMenuListener, AudioListAdapter.OnTrackClickListener {

	private static boolean showDebugInfo = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * One checker is shared by every instance, since the field is static; isParentReachable asks
	 * it about this activity with the key "material" each time it is called.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Only a color other than -1 replaces toolbarColor, so a swatch that reports -1 keeps whatever
	 * color was set before.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int background) {
		if(color != -1) toolbarColor = color;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * -1 means the language has not been looked up yet; onCreate fills it once from Localization,
	 * and both share paths use it to name the app in the fallback message.
	 */
	int languageId = -1;

	/**
	 * The base delayed load runs first, then the content ad container is filled; onCreate makes
	 * the same ad call once at startup.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Preferences
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Key under which saveListIndex stores the first fully visible row and refreshAdapter reads it
	 * back to scroll there, in this activity's private preferences.
	 */
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Codes 1 to 3 double as runtime permission request codes, so onRequestPermissionsResult can
	 * tell which sound type to set from the code alone. 50 is used only for the system
	 * write-settings screen and has to stay apart from them.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Hold the sound type and playlist index while the user passes through permission dialogs and
	 * system screens; -1 in either means nothing is pending. Every deny, cancel or finished path
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Set when the bind completes and set to null in onDestroy; most controls and menu actions do
	 * nothing while it is null.
	 */
	private AudioService service;

	// Requested player type: stream or cache
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver serviceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO	= 2;
	private static final int DIALOG_TRACK_INFO_LOADER = 3;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while true,
	 * onUserLeaveHint and onDestroy leave playback running.
	 */
	private boolean configChanging;
	/**
	 * When true, the next refreshAdapter or service connection starts track 0; onCreate starts it
	 * at false, and each consumer clears it after use.
	 */
	private boolean reloadPending;

	/**
	 * Content view of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog should be visible. It is saved with the instance state, and a
	 * restored true makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the info dialog, saved before recreation and reapplied by a posted
	 * scrollTo; each newly shown track resets it to 0.
	 */
	int scrollY;

	// Previously saved with instance state:
	String trackTitle; 		// The item's title and Shoutcast info.
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose details are being fetched. It is saved as a parcelable with the instance state
	 * and cleared when the fetch completes, fails or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running fetch task, kept so the loader's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Page stored by the status fetch's error callback for fetch and not-status errors;
	 * isNewErrorHtml compares against it, and it is saved with the instance state.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether the
	 * list is loaded from a file, saved in onStop and refreshed in onRestart.
	 */
	private boolean expandable;

	/**
	 * The list the adapter shows. It is replaced when the manager reports a loaded or expanded
	 * playlist, and by the service's own instance when the two match, so the adapter and the
	 * service may end up holding one object.
	 */
	private Playlist currentPlaylist;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the menu's refresh action, or null before the menu exists or when needRefresh
	 * is false. refreshing records a spinner request made while refreshItem was null, so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private MenuItem refreshItem;
	private boolean refreshing;
	private boolean needRefresh;

	// Downloads
	private Placeholder cacheLoader;

	/**
	 * Looked up by id on first use and released in onStop; the receivers and progressUpdater skip
	 * their view work while these are null.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private int toolbarColor;

	/**
	 * Last message shown in the title view, saved so onCreate can show it again after recreation.
	 */
	private String statusText;

	/**
	 * A single toast is reused by setRepeatMode, so quick repeated taps replace the text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	private int defaultColor = -1 ^ (1 << 29);
	private int defaultBackgroundColor = -1 ^ (1 << 29);

	/**
	 * bindRequested is set when bindService is called and cleared only by the unbind in onStop;
	 * connected follows the connection callbacks. Checking both prevents a second bind while the
	 * first is still pending.
	 */
	private boolean connected = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;

	/**
	 * The visibility the blinker will apply next to the current time view; it flips on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread with the activity, so runnables posted to it run there; fetch
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sets up the list, restores dialog and metadata state from the bundle, then picks the
	 * playlist source. If the manager is idle and the list is expandable, the saved file is
	 * requested; otherwise the list is built from resource arrays and shown at once. If the
	 * manager is busy, the activity waits for its broadcast and shows the spinner while expansion
	 * runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio345364_activity_title);

		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// The field starts at -1, so the lookup happens once per instance.
		if(languageId == -1) {
			languageId = Localization.getLanguageId(this);
		}

		// Recover from orientation change etc.

		reloadPending = false;

		if(savedInstanceState != null) {
			this.showingTrackInfo = (savedInstanceState.getBoolean("ShowingTrackInfo")==true);

			// These keys must match the ones written in onSaveInstanceState, or the values come
			// back as null, false or 0.
			this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// Retain metadata if available
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");

			this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if(this.statusText != null) {
				this.showStatus(this.statusText);
			}

			// A saved spinner request is only recorded here; onCreateOptionsMenu starts the
			// spinner once the refresh item exists.
			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Check if playlist expansion is needed

		if(!Audio345364_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or expanding a playlist
			expandable = Playlist.isExpandable(this, R.array.Audio345364_track_types, R.array.Audio345364_track_files);
			if(expandable) {
				needRefresh = true; // show the refresh icon
				// Load the saved file
				loadPlaylist(showingTrackInfo || this.pendingItem != null ? 0 :
						24L * 60L * 60000L); // Max age 24 hours
			} else {
				// Not expandable: the playlist is built straight from the four resource arrays on
				// the main thread and shown with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id, type and mode settings that expandPlaylist gives its expander.
				expander.id = "Audio345364/playlist_820337_633959_345364";
				expander = expander.withResources(this , R.array.Audio345364_track_files, R.array.Audio345364_track_titles,
						R.array.Audio345364_track_descriptions, R.array.Audio345364_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start works out expandable again; after recreation the saved expandable
			// and needRefresh values are kept.
			if(savedInstanceState == null) {
				expandable = Playlist.isExpandable(this, R.array.Audio345364_track_types, R.array.Audio345364_track_files);
				needRefresh = expandable;
			}
			if(Audio345364_PlaylistManager.isExpanding(this)) startRefresh(); // Expansion is already running
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The rotation taken here is compared in onPause: playback stops there only if the
		// rotation has not changed.
		if(display != null) rotation = display.getRotation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// A simple dialog wrapping a simple scroller
				Dialog dialog;
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// text views and scroller.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a later save does not
								// bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			}

			case DIALOG_TRACK_INFO_LOADER: {
				// Shown while the track info is being fetched
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the loader. If no task is set,
						// the dialog just closes and pendingItem is left as it is.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADER);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled while showingTrackInfo is false, so the views keep whatever
				// they showed last.
				if(this.showingTrackInfo && trackInfoView != null) {
					TextView	text = trackInfoView.findViewById(R.id.title_text);
					// A null or empty title falls back to a fixed string rather than hiding the
					// section as the other fields do.
					if(text != null) text.setText(this.trackTitle != null && this.trackTitle.length()>0 ? this.trackTitle :
								getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);

					// Each optional section follows one rule: a non-empty value shows its heading,
					// divider line and text; a null or empty value sets all three to GONE.
					if(this.trackArtist != null && this.trackArtist.length()>0) {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(this.trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);

					if(this.trackAlbum != null && this.trackAlbum.length()>0) {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(this.trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);

					if(this.trackYear != null && this.trackYear.length()>0) {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(this.trackYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);

					if(this.trackShoutcast != null && this.trackShoutcast.length()>0) {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(this.trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);

					if(this.trackDescription != null && this.trackDescription.length()>0) {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(this.trackDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null) {
								// The scroll is posted so it runs after layout, when the content
								// height is known; scrollY brings back the position saved before
								// recreation.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

				}
			} break;

			case DIALOG_TRACK_INFO_LOADER: {
				final AudioItem item = this.pendingItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						// isNewErrorHtml is false for a null uri or one equal to lastErrorHtml; in
						// that case no fetch runs and the dialog shows the title alone.
						if(!isNewErrorHtml(item.uri)) {
							// Return a basic message
							showTrackInfo(item, StreamStatus.unknown());
							return;
						}
						this.pendingItem = item;
						InfoLoader fetchTask = new InfoLoader(new InfoLoader.MetadataListener() {
							@Override
							public void onStatus(final StreamStatus info) {
								// Goes through showTrackInfo, which clears the task and pending
								// item at once and posts the switch from loader to info dialog.
								showTrackInfo(item, info);
							}
							@Override
							public void onError(final String html, final int error) {
								// Remember the page returned with these errors
								if(error == InfoLoader.ERROR_FETCH || error == InfoLoader.ERROR_NOT_STATUS) {
									lastErrorHtml = html;
								}
							}

						});
						metadataTask = fetchTask;
						fetchTask.execute(item.uri);
						return;
					}

					this.pendingItem = item;
					// Shared by the asset and stream tasks. A null metadata result still opens the
					// dialog, with artist, album and year left empty.
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onMetadataReady(final TrackMetadata metadata) {
							// The loader is removed and the fields are set before showDialog,
							// because onPrepareDialog reads those fields when it fills the info
							// dialog.
							removeDialog(DIALOG_TRACK_INFO_LOADER);
							pendingItem = null;
							// Show the information
							trackTitle = item.title;
							if(metadata != null) {
								trackArtist = metadata.artist;
								trackAlbum = metadata.album;
								trackYear = metadata.year;
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;

							scrollY = 0;
							showingTrackInfo = true;
							metadataTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if(item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String uri = item.uri;
							String folder = currentPlaylist.folder;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or
							// empty folder opens the uri as it is.
							if(folder != null && !"".equals(folder)) uri = folder + '/' + uri;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the title-only fallback below.
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(fd);
						} catch(IOException e) {
							e.printStackTrace();
							// Just show the name
							metadataTask = null;
							pendingItem = null;
							if(handler != null) {
								// The fallback is posted so it runs after onPrepareDialog returns,
								// then swaps the loader for an info dialog that shows only the
								// title and description.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_LOADER);
										pendingItem = null;
										metadataTask = null;
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										scrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Items that are neither live streams nor assets hand their uri to
						// StreamInfoTask, which reports through the same callback.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						metadataTask = streamTask;
						streamTask.execute(item.uri);
					}

				} else {
					// With no pending item there is nothing to fetch, so the loader is removed on
					// a later pass of the main loop and a toast reports the failure.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_LOADER);
								Toast.makeText(Audio345364.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} break;

			default:
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and drops the brackets when
	 * all three are empty; a shareable uri is then appended after a space. Example: title "Bell",
	 * artist empty, album "Tones", year empty gives "Bell (Tones)". With no title, the uri alone
	 * is used. The result always goes through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {

		String detail = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length()>0) {
				boolean hasArtist;
				boolean hasAlbum;
				String album = item.album;
				hasArtist = (item.artist!=null && item.artist.length()>0);
				hasAlbum = (album != null && album.length()>0);
				String year = item.year;
				boolean hasYear = (year != null && year.length()>0);
				if(hasYear || hasArtist || hasAlbum) {
					detail = title + " (";
					if(hasArtist) {
						detail += item.artist;
						if(hasAlbum) detail += ", " + album;
						if(hasYear) detail += ", " + year;
					} else if(hasAlbum) {
						detail += album;
						if(hasYear) detail += ", " + year;
					} else if(hasYear) {
						detail += year;
					}
					detail += ")";
				} else detail = title;
				if(item.hasShareableUri()) {
					if(detail.length()>0) detail += " ";
					detail += item.uri;
				}
			} else {
				String uri = item.uri;
				if(uri != null && uri.length()>0) detail = item.uri; else
					detail = "";
			}
		}
		return getString(R.string.listening_to, detail);
	}

	private boolean isNewErrorHtml(String html) {
		// False for null; otherwise true unless the string equals the last stored error page.
		return html != null && !html.equals(lastErrorHtml);
	}

	private boolean isCachedFilePresent(String uri) {
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// cache service's path for that uri.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
		if(currentPlaylist == null || !currentPlaylist.isValidIndex(index)) return;
		AudioItem item = currentPlaylist.getItem(index);
		if(item != null) menu.setHeaderTitle(item.title); else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(ringtoneEnabled && isPhoneAvailable()) {
			menu.add(GID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled) menu.add(GID_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if(alarmEnabled) menu.add(GID_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if(shareEnabled) {
			menu.add(GID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids for context menu actions; they must stay distinct, and onContextItemSelected also
	 * handles the literal groups 6 and 15.
	 */
	private static final int GID_RINGTONE		= 1;
	private static final int GID_NOTIFICATION	= 2;
	private static final int GID_ALARM_SOUND	= 3;
	private static final int GID_SHARE			= 4;

	private static final int GID_MAKE_OFFLINE	= 11;
	private static final int GID_MAKE_CACHED	= 12;
	private static final int GID_CANCEL_CACHE	= 13;
	private static final int GID_PLAY_NOW		= 14;

	private static final int GID_PAUSE			= 16;
	private static final int GID_STOP			= 17;
	private static final int GID_REWIND 		= 18;
	private static final int GID_DELETE_CACHED	= 19;

	/**
	 * The menu item id is the playlist index, set by onCreateTrackContextMenu. The group id selects
	 * the action. An id of -1 goes straight to super. A case that breaks without acting still
	 * falls to the final return true, so the item counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != -1) {
			switch(item.getGroupId()) {
				case GID_RINGTONE: {
					if(ringtoneEnabled) {
						// Without write-settings access, the request is parked in the pending
						// fields until the system screen returns through onActivityResult.
						if(canWriteSettings()) {
							requestSetRingtone(REQUEST_SET_RINGTONE, itemId);
						} else {
							requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
						}
						return true;
					}
				} break;

				case GID_NOTIFICATION: {
					if(notificationEnabled) {
						if(canWriteSettings()) {
							requestSetRingtone(REQUEST_SET_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
						}
						return true;
					}
				} break;

				case GID_ALARM_SOUND: {
					if(alarmEnabled) {
						if(canWriteSettings()) {
							requestSetRingtone(REQUEST_SET_ALARM, itemId);
						} else {
							requestWriteSettings(REQUEST_SET_ALARM, itemId);
						}
						return true;
					}
				} break;

				case GID_SHARE: {
					if(shareEnabled) {

							// The share intent is built only when both the playlist and the item
							// exist; otherwise a toast explains why and the case falls through to
							// the handled return.
							Intent intent = null;
							if(currentPlaylist != null) {
								AudioItem it = currentPlaylist.getItem(itemId);
								if(it != null) {
									String detail = describeItem(it);
									if(detail.length() == 0) detail = getString(R.string.listening_to, Localization.getAppName(this, languageId));

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, detail);
								} else Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if(intent != null) {
								startActivity(intent);
								return true;
							}
					}
				} break;

				case GID_MAKE_OFFLINE: {
					if(currentPlaylist != null) {
						AudioItem it = currentPlaylist.getItem(itemId);
						// Live streams and items that cannot be downloaded are skipped. Making an
						// item offline downloads it with autoplay set; the cached case below does
						// so without. When the cache service is not bound yet, the same request
						// goes to AudioCacheService as a DOWNLOAD intent carrying the uri and the
						// autoplay flag.
						if(it != null && it.isDownloadable() && !it.type.isLiveStream()) {
							if(cacheService != null) cacheService.download(it.uri, false, true);
							else {
								Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", it.uri);
								intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", true);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				} break;

				case GID_CANCEL_CACHE: {
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if(currentPlaylist != null && cacheService != null) {
						AudioItem it = currentPlaylist.getItem(itemId);
						if(it != null) {
							cacheService.cancelDownload(it.uri);
							return true;
						}
					}

				} break;

				case GID_MAKE_CACHED: {
					if(currentPlaylist != null) {
						AudioItem it = currentPlaylist.getItem(itemId);
						if(it != null && it.isDownloadable() && !it.type.isLiveStream()) {
							if(cacheService != null) cacheService.download(it.uri, false, false);
							else {
								Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", it.uri);
								intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				} break;

				case GID_PLAY_NOW:
				case 15:
					// No checks are made here; playTrack itself does nothing when the adapter has
					// no item at that index or the service is not bound.
					playTrack(itemId);
					eventName();
					getActivityTitleForAnalytics();
					return true;

				case GID_PAUSE: {
					if(service != null && currentPlaylist != null) {
						// Pause and stop act only when the service holds the same playlist and the
						// chosen row is its current track, so the menu on any other row does
						// nothing.
						boolean same = currentPlaylist.isSameAs(service.getPlaylist());
						if(same && currentPlaylist.isCurrentIndex(itemId)) {
							service.playbackSource = 1;
							service.setAutoplay(false);
							startService(new Intent(service.getPauseAction(), null, this,
									service.getClass()));
							return true;
						}
					}
				} break;

				case GID_STOP: {
					if(service != null && currentPlaylist != null) {
						boolean same = currentPlaylist.isSameAs(service.getPlaylist());
						if(same && currentPlaylist.isCurrentIndex(itemId)) {
							service.playbackSource = 1;
							service.setAutoplay(false);
							startService(new Intent(service.getStopAction(), null, this,
									service.getClass()));
							return true;
						}
					}
				} break;

				case GID_REWIND: {
					// Rewind resets saved progress to 0. For the playing track it also clears the
					// service's playback state; for any other row it only resets progress, which
					// needs the cache service. The list is redrawn only when one of these ran.
					boolean stopped = false;
					if(service != null && currentPlaylist != null) {
						boolean same = currentPlaylist.isSameAs(service.getPlaylist());
						if(same && currentPlaylist.isCurrentIndex(itemId)) {
							service.playbackSource = 1;
							service.setAutoplay(false);
							service.clearPlaybackState();
							stopped = true;
							if(cacheService != null) cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
						} else if(cacheService != null) {
							cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
							stopped = true;
						}
					}
					if(stopped) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				} break;

				case GID_DELETE_CACHED: {
					if(currentPlaylist != null) {
						AudioItem it = currentPlaylist.getItem(itemId);
						if(it != null) {
							// Deletes the cached file directly when the cache service is bound,
							// otherwise sends a DELETE intent with the uri to AudioCacheService.
							if(cacheService != null) {
								cacheService.deleteCachedFile(it.uri);
								return true;
							} else {
								Intent intent = new Intent("com.selnoria.ML.ringtone.aja.AudioCache.action.DELETE", null, getApplicationContext(),
		    							AudioCacheService.class);
								intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", it.uri);
								startService(intent);
								return true;
							}
						}
					}
				} break;

				case 6:
					if(currentPlaylist != null) {
						AudioItem it = currentPlaylist.getItem(itemId);
						if(it != null) {
							it.type.isLiveStream();
							// Opening the loader makes onPrepareDialog start the metadata fetch
							// for this item.
							this.pendingItem = it;
							showDialog(DIALOG_TRACK_INFO_LOADER); // loader shows the dialog
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Set ringtone, notification or alarm through SetRingtoneService
	private void setRingtone(int index, int type) {
		// Checks, in order, that external storage is mounted, that a playlist and a valid item
		// exist, that the item is not a live stream, and that a ringtone is not being set on a
		// device with no phone; the first failure shows a toast and returns. SetRingtoneService
		// then does the work with the item, the playlist folder and the RingtoneManager type.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if(currentPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
			// No ringtones for Wifi-only devices
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Start a service to set the ringtone.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		intent.putExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * must pass one of those three.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/*
	 * Plays the given track of the current playlist.
	 */
	private void playTrack(int index) {

		// Marks the index as current, then sends the service a PLAY intent carrying TRACK_INDEX.
		// The adapter must hold an item at that index and the service must be bound, or nothing is
		// sent. If the connection has dropped, the play intent is also used to bind again.
		if(currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(index);
		}
		if(item != null) {
			if(service != null) {
				service.setPlaylist(currentPlaylist);
				service.playbackSource = 1;
				service.setAutoplay(false);
				Intent playAction = new Intent(service.getPlayAction(),
						null, this, service.getClass());
				playAction.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX", index);
				startService(playAction);
				// Dropping titleView makes the next showStatus look the view up by id again.
				if(titleView != null) titleView = null;
				if(!connected) {
					bindRequested = true;
					bindService(playAction, serviceConnection, BIND_AUTO_CREATE);
				}

			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if(index < 0) return;
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * On connect, an empty service playlist is given ours, and a matching one replaces ours so
	 * both hold one object and the adapter shows the service's state. A different non-empty
	 * service playlist is left alone. A pending reload then starts track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			service = (AudioService) b.serviceRef.get();
			connected = true;

			if(currentPlaylist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give the service our playlist
					service.setPlaylist(currentPlaylist);
					service.playbackSource = 1;
					service.setAutoplay(false);
				} else if(currentPlaylist.isSameAs(servicePlaylist)) {
					currentPlaylist = servicePlaylist;
					service.playbackSource = 1;
					service.setAutoplay(false);
					// And update the view if needed
					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if(adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				if(reloadPending) {
					playTrack(0);
					reloadPending = false;
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			connected = false;
		}
	};

	/**
	 * Once bound, the cache service is asked to load this activity's cache state file; a
	 * disconnect clears the bound flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			// Request a load
			cacheService.requestLoad("Audio345364_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;

	// Toggles the visibility of the current time view
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until currentTimeView has been found.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * Hands a newly loaded playlist to the service, keeping the current track selected.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if(service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.verifyState();
				if(!servicePlaylist.contentEquals(currentPlaylist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) return;

					int playIndex = servicePlaylist.getCurrentIndex();
					// Example: if the service is at index 3 and row 3 still holds its current
					// item, 3 is kept. If row 3 now holds another item, that item is searched for
					// in the new list, then its uri; -1 leaves the index untouched.
					if(playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), service.getCurrentItem())) {
						AudioItem item = service.getCurrentItem();
						if(item != null) {
							playIndex = newPlaylist.indexOf(item);
							if(playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(playIndex)) newPlaylist.setCurrentIndex(playIndex);
				}
				newPlaylist.position = service.getPlaylistPosition();
			}
			service.setPlaylist(newPlaylist);
			service.playbackSource = 1;
		}
	}

/*
 * Broadcast receivers
 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before currentPlaylist is replaced: true when the service had no
				// playlist or held the old one. It can only be true with a bound service, so the
				// service calls below have one.
				boolean same = false;
				if(service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					same = servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist);
				}
				// Keep the current repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio345364_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);

					refreshAdapter();
					savePlaylistToFile();
					if(same) {
						service.setPlaylist(currentPlaylist);
						service.playbackSource = 1;
					}
				}

			} else if("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try loading it another way, for a "compiled in" playlist
				expandPlaylist();
			} else if("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = false;
				if(service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					same = servicePlaylist == null || servicePlaylist.isSameAs(currentPlaylist);
				}
				// Keep the current repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio345364_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);

					refreshAdapter();
					if(same) {
						service.setPlaylist(currentPlaylist);
						service.playbackSource = 1;
					}
				}

				stopRefresh();

			} else if("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS");
				if(statusMessage == null) return;

				// valueOf throws if the status name is not a PlaylistStatus constant; only an
				// expansion error stops the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
				switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:

				}
    		} // else ignore unknown actions
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET".equals(action)) {

    		} else if("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR".equals(action)) {

    		} // else ignore unknown actions
    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {

    	}
    }

    /*
     * Receives updates from the service. Used for progress updates while a track
     * is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

    	    // Broadcasts about a playlist other than this one are dropped, including all of them
    	    // while the service is unbound.
    	    if(!isPlayingThisPlaylist()) return;

			if("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED".equals(action)) {
		    	RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position goes both to the seek bar and to the time text; a missing extra
					// reads as 0.
					int progress = intent.getIntExtra("com.selnoria.ML.ringtone.aja.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					if(currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if(currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(progress));
				}

    		} else if("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

    		} else if("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED".equals(action)) {

    		} else if("com.selnoria.ML.ringtone.aja.broadcast.ERROR".equals(action)) {
    			// The service's error text replaces the title view text and is kept in statusText
    			// for recreation.
    			String message = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE");
    			if(message != null) {
    				showStatus(message);
    			}
    		}
    	}
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSetRingtone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    private boolean canWriteSettings() {
    	// Before Android 6.0 (M) there is no runtime grant for writing system settings, so it
    	// counts as granted.
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	return Settings.System.canWrite(this);
		} else {
			return true;
		}
    }

    /**
     * Parks the request and explains it. OK opens the system screen for this package under
     * WRITE_SETTINGS_PERMISSION_REQUEST so onActivityResult can resume; cancel, back or any other
     * button clears the request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
    	pendingRequestCode = requestCode;
    	pendingItemIndex = itemIndex;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
			    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch(button) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Open the system screen for the write settings permission
					    	Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    	intent.setData(Uri.parse("package:com.selnoria.ML.ringtone.aja"));
					    	startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
				    	 	break;

						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				},
	    		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}});
    }

    /**
     * Parks the request, then needs WRITE_EXTERNAL_STORAGE. If it is already granted, setRingtone
     * runs at once and the pending fields are cleared. If not, the system is asked, after an
     * explanation dialog when the platform says one is due; the request code is the sound type, so
     * onRequestPermissionsResult finishes with pendingItemIndex.
     */
    private void requestSetRingtone(int requestCode, int itemIndex) {
    	pendingRequestCode = requestCode;
    	pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        		PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

    			showPermissionDialog(getString(R.string.file_save_permission_request),
			    	new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int button) {
							switch(button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
					        	// After the user responds a callback is generated
			                    ActivityCompat.requestPermissions(Audio345364.this,
			                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                            pendingRequestCode);
					    	 	break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
    					}
    				},
    				new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}});
    		} else {
                // Request the permission. The result will be received in onRequestPermissionResult().
            	ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
        	// Go right ahead
	        switch(requestCode) {
		        case REQUEST_SET_RINGTONE: {
		        	setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
		        } break;
		        case REQUEST_SET_NOTIFICATION: {
		        	setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
		        } break;
		        case REQUEST_SET_ALARM: {
		        	setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
		        } break;
		        default:
	        }

        	pendingRequestCode = -1;
			pendingItemIndex = -1;
        }
    }

    /**
     * OK and cancel share one listener, which tells them apart by the button argument.
     */
    private void showPermissionDialog(String message,
			    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * A grant for codes 1 to 3 sets that sound type for the parked index; a denial or empty result
     * does nothing. The pending fields are cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		switch(requestCode) {
			case REQUEST_SET_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case REQUEST_SET_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case REQUEST_SET_ALARM: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
    }

	/**
	 * For expandable playlists, picks up work the manager finished while the activity was stopped:
	 * an EXPANDED status runs expansion again, and SAVED reloads the file with the 24-hour limit.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
		if(expandable) {
			AdsHelper.refresh();
			PlaylistStatus status = Audio345364_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60000L);
			}
		}
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * The platform calls this only when the activity is recreated for a configuration change, so
	 * configChanging marks the coming onDestroy as part of that.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads. The scroll position is taken from the live view only while
	 * the info dialog is showing; otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle curState) {
		super.onSaveInstanceState(curState);
		if(pendingItem != null) curState.putParcelable("GettingTrackInfo", pendingItem);

		curState.putString("LastBad7Html", lastErrorHtml);
		curState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(this.showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				scrollY = scroller.getScrollY();
				curState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		// Retain metadata if available
		curState.putString("TrackInfoTitle", trackTitle);
		curState.putString("TrackInfoAlbum", trackAlbum);
		curState.putString("TrackInfoArtist", trackArtist);
		curState.putString("TrackInfoYear", trackYear);
		curState.putString("TrackInfoShoutcast", trackShoutcast);
		curState.putString("TrackInfoDescription", trackDescription);

		curState.putBoolean("StartProgressWhenActionReady", refreshing);
		curState.putBoolean("NeedRefreshAction", needRefresh);
		curState.putBoolean("PlaylistIsExpandable", expandable);

		curState.putString("StatusText", statusText);
     }

    /**
     * Reloads the player type, binds the soundboard service with player type 1 unless a bind is
     * already out, then registers any of the three receivers that are not registered.
     */
    @Override
    protected void onStart() {
    	super.onStart();

    	// Update playerType from preferences in case they have changed:
    	playerType = PodcastPreferences.getPlayerType(this);

    	if(!connected && !bindRequested) {
    		bindRequested = true;
    		Intent playAction = new Intent("com.selnoria.ML.ringtone.aja.soundboard.action.START", null, this,
    					SoundboardService.class);
    		playAction.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
    		bindService(playAction, serviceConnection, BIND_AUTO_CREATE);
    	}

		if(serviceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.broadcast.STATE_CHANGED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.POSITION_CHANGED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.TRACK_CHANGED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null) registerReceiver(serviceReceiver,
									filter);
		}

   		if(ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
   			ringtoneReceiver = new SetRingtoneReceiver();
   			if(ringtoneReceiver != null) registerReceiver(ringtoneReceiver,
   									filter);
		}

		if(playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) registerReceiver(playlistReceiver,
									filter);
		}
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync task, unbinds, unregisters each receiver and drops the
     * cached views.
     */
    @Override
    protected void onStop() {
    	super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if(expandable) {
			if(!Audio345364_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

    	if(updateCachePlaylistTask != null) {
    		updateCachePlaylistTask.cancel(true);
    		updateCachePlaylistTask = null;
    	}

		// Unbinding is tied to bindRequested, so unbindService is only called after a bindService
		// call.
		if(bindRequested) {
			unbindService(serviceConnection);
			connected = false;
			bindRequested = false;
		}
    	if(serviceReceiver != null) {
    		unregisterReceiver(serviceReceiver);
    		serviceReceiver = null;
    	}
    	if(ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if(playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

		this.titleView = null;
		this.seekBar = null;

		stopRefresh();
    }

/*
 * Updates the seek bar and the current time while a track is playing.
 */
    private Runnable progressUpdater = new Runnable() {

    	@Override
    	public void run() {
			if(service != null) {
				if(seekBar != null) {
					int currentPosition = service.getPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						if(currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if(currentTimeView != null) currentTimeView.setText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						if(currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if(currentTimeView != null) currentTimeView.setText("0:00");
					}
					if(service.isPlaying()) {
						// Here's the only recurring call
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
    	}
    };

	/**
	 * Play gives our playlist to the service and plays its current index, or 0 with no playlist.
	 * Prev and next go to the service when it holds this playlist; otherwise they only move the
	 * playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			switch(view.getId()) {
				case R.id.play:
					if(service != null) {
						service.setPlaylist(currentPlaylist);
						service.playbackSource = 1;
						Intent playAction = new Intent(service.getPlayAction(),
								null, this, service.getClass());
						playAction.putExtra("com.selnoria.ML.ringtone.aja.extra.TRACK_INDEX",
								currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
						playAction.putExtra("com.selnoria.ML.ringtone.aja.extra.PLAYER_TYPE", 1);
						startService(playAction);
						eventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if(service != null) startService(new Intent(service.getPauseAction(),
							null, this, service.getClass()));
					break;

				case R.id.stop:
					if(service != null)
						startService(new Intent(service.getStopAction(),
								null, this, service.getClass()));
					break;

				case R.id.prev:
					if(isPlayingThisPlaylist()) {
						startService(new Intent(service.getRewindAction(),
								null, this, service.getClass()));
					} else {
						if(currentPlaylist != null) {
							currentPlaylist.previous();
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null) {
				                adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if(isPlayingThisPlaylist()) {
						startService(new Intent(service.getSkipAction(),
								null, this, service.getClass()));
					} else {
						if(currentPlaylist != null) {
							currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null) {
				                adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		            	getString(R.string.audio_shuffle_is_on);
					} else {
						getString(R.string.audio_shuffle_is_off);
					}
					break;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch(repeatMode) {
						case OFF:
					 		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
				 			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				 			break;
						case ALL_TRACKS:
					 		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					 		break;
					}
					break;

				default:
			}
		}
	}

	/**
	 * The stored preference wins and reads as OFF when unset; valueOf throws if the stored name is
	 * not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// If there's a preference, get it.
		SharedPreferences prefs = getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
        // If neither is available, set to default
    	if(repeatMode == null) {
        	if(currentPlaylist != null) repeatMode = currentPlaylist.repeatMode; else
        	if(service != null) {
        		repeatMode = service.getRepeatMode();
        	} else repeatMode = Playlist.RepeatMode.OFF;
        }
    	return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // If neither is available, set to default
    	if(shuffleMode == null) {
        	if(currentPlaylist != null) shuffleMode = currentPlaylist.shuffleMode; else
        	if(service != null) {
        		shuffleMode = service.getShuffleMode();
        	} else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    	return shuffleMode;
	}

	/**
	 * Applies the mode to the service and playlist, then commits it to the preferences file
	 * getRepeatMode reads; commit writes before returning. A null or empty message, as the options
	 * menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String reportMessage) {
		if(service != null) service.setRepeatMode(repeatMode);
		if(currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

		/* Store in prefs */
		SharedPreferences prefs = getSharedPreferences("com.selnoria.ML.ringtone.aja.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		if(reportMessage != null && reportMessage.length()>0) {
	 		if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(reportMessage);
				toast.show();
			}
	 	}
	}

	/**
	 * This may be called from a fetch callback, so the fields are cleared at once and the UI work
	 * is posted to the main handler. StreamStatus.unknown() or null produces the title alone with an
	 * empty Shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus info) {
		this.metadataTask = null;
		this.pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADER);

					String title;
					String valueStr;
					if(info != null && info != StreamStatus.unknown()) {
						String lineSep = System.getProperty("line.separator");

						if(info.getName().length()>0) {
							// Example: a stream named "Jazz" for item "Radio" gives "Radio", two
							// line separators, then "Jazz"; an empty name leaves the item title
							// alone.
							title = item.title + lineSep + lineSep + info.getName();
						} else title = item.title;

						// A serverStatus of 0 reads as offline and any other value as online;
						// listener counts, peak, maximum and bitrate follow, one per line.
						valueStr = getString(info.serverStatus != 0 ? R.string.metadata_status_online :
											R.string.metadata_status_offline) +
									lineSep +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
									lineSep +
								   	getString(R.string.metadata_peak_listeners, info.peakListeners) +
									lineSep +
								   	getString(R.string.metadata_max_listeners, info.maxListeners) +
									lineSep +
								   	getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						title = item.title;
						valueStr = "";
					}

					// Show the information
					trackTitle = title;
					trackShoutcast = valueStr;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					scrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

/*
 * This task keeps the playlist and cache list synced.
 */

	private PlaylistCacheTask updateCachePlaylistTask;

	/**
	 * Walks the playlist in the background and brings each cache entry in line with what is
	 * actually available: clears the file flag when downloads are off or the file is gone, starts
	 * queued auto-downloads, resets play status on items no longer playing, and marks the playing
	 * item as streaming, playing or paused. The activity field must be set before execute, as
	 * doInBackground reads through it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio345364		activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			if(activity.currentPlaylist != null && activity.cacheService != null) {
				final boolean downloads = CachePolicy.isAllowed();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
		   		if(activity.service != null) {
			   		boolean isPlaying = activity.currentPlaylist.isSameAs(activity.service.getPlaylist());
			   		// When another playlist is playing, rows are compared with AudioItem.empty()
			   		// instead of the service's item.
			   		final AudioItem playingItem = isPlaying ? activity.service.getCurrentItem() : AudioItem.empty();
					int len = activity.currentPlaylist.size();
			   		for(int i=0; i<len && !isCancelled(); i++) {
			   			AudioItem item = activity.currentPlaylist.getItem(i);
			   			if(item == null) continue;
			   			String key = item.uri;
			   			boolean isPlayingItem = item.isSameAs(playingItem);

						if(activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// Clear the flag when the cached file is gone
							if(cacheItem.fileAvailable && !(downloads && activity.isCachedFilePresent(key))) {
								// The flag is also cleared when downloads are not allowed, even if
								// the file still exists.
								activity.cacheService.setItemFlag(key, false);
								updated = true;
							}
							CacheItem.Status status = cacheItem.status;
							if(autoDownload && status == CacheItem.Status.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
								// Another item is playing - reset status
								if(!isPlaying || !isPlayingItem) {
									activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
						}
						if(isPlaying && isPlayingItem) {
							if(activity.service.isPlaying()) {
								if(activity.service.isStreaming()) {
									activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
								} else activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
								updated = true;
							} else if(activity.service.isPaused()) {
								activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
								updated = true;
							}
						}
					}
		   		} else {
		 	   		// Without the service, only the file flags are brought up to date.
		 	   		int len = activity.currentPlaylist.size();
		 		   	for(int i=0; i<len && !isCancelled(); i++) {
			   			AudioItem item = activity.currentPlaylist.getItem(i);
			   			if(item == null) continue;
			   			String key = item.uri;
			   			if(activity.cacheService.hasItem(key)
			   					&& activity.cacheService.getItem(key).fileAvailable
			   					&& !(downloads && activity.isCachedFilePresent(key))) {
			   				activity.cacheService.setItemFlag(key, false);
			   				updated = true;
			   			}
				 	}
		   		}
			}
			// Boxed because this untyped AsyncTask passes its result as Object; onPostExecute
			// unboxes it.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onStop cancels the task, and a cancelled run leaves the list as it is.
			if(isCancelled()) return;
			if(changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * -1 until onCreate reads the display; onPause compares against it.
	 */
	private int rotation = -1;

	@Override
	protected void onPause() {
		super.onPause();

		/* Stop playback unless the rotation changed */
		if(service != null && service.isPlaying()) {
	    	WindowManager wm = (WindowManager) this.getSystemService(Activity.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	if(display != null) {
	    		int nowRotation = display.getRotation();
	    		if(rotation == nowRotation) {
		    		startService(new Intent(service.getStopAction(), null, this,
		    				service.getClass()));
		    	}
	    	}
    	}

		saveListIndex();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if(service != null && !configChanging) {
			if( service.isPlaying()) {
				startService(new Intent(service.getStopAction(),
		    		null, this, service.getClass()));
			}
		}
	}

	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  if(service != null && !configChanging) {
		  if(service.isPlaying()) {
			  startService(new Intent(service.getStopAction(), null, this,
					  service.getClass()));
		  }
	  }

	  if(metadataTask != null) {
		  metadataTask.cancel(true);
		  metadataTask = null;
	  }

	  this.pendingItem = null;

	  service = null;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if(subMenu != null) {
        		
        		Playlist.RepeatMode currentMode = getRepeatMode();

        		int id = R.id.repeat_mode_off;
        		switch(currentMode) {
        			case OFF:
        				id = R.id.repeat_mode_off;
        				break;
        			case ONE_TRACK:
        				id = R.id.repeat_mode_single;
        				break;
        			case ALL_TRACKS:
        				id = R.id.repeat_mode_all;
        				break;
        		}
        		item = subMenu.findItem(id);
        		if(item != null) item.setChecked(true);
        	}
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	boolean processed = true;
    	switch(menuItem.getItemId()) {

	    	case R.id.stop:
	    		if(service != null)
					startService(new Intent(service.getStopAction(), null, this,
						service.getClass()));
		    	break;

	    	case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	break;

	    	case R.id.share: {
	    		// Uses the service's live title, skipping the no_track placeholder, and adds a
	    		// shareable uri. Without a current service track, it describes the playlist's
	    		// current item. An empty result falls back to a listening_to message with the app
	    		// name.
	    		String item = "";
	    		if(service != null && service.hasCurrentTrack()) {
	    			// From service, may change
	    			String title = service.getTrackTitle();
	    			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	    				item = getString(R.string.listening_to, title);
	    			}
	    			AudioItem serviceItem = service.getCurrentItem();
	    			if(serviceItem != null) {
		    			if(serviceItem.hasShareableUri()) {
		    				if(item.length() > 0) item += " ";
		    				item = item + serviceItem.uri;
		    			}
	    			}
	    		} else {
		    		// It's in the playlist
		    		if(currentPlaylist != null) {
		    			if(currentPlaylist.getCurrentIndex() != -1) {
							item = describeItem(currentPlaylist.getCurrentItem());
		    			}
		    		}
	    		}

				String message;
				if(item.length()>0) message = item; else
					message = getString(R.string.listening_to, Localization.getAppName(this, languageId));

	      		Intent intent = new Intent(Intent.ACTION_SEND);
	      	    intent.setType("text/plain");
	      		intent.putExtra(Intent.EXTRA_TEXT, message);
		   		startActivity(intent);
			}
			break;

	    	case R.id.refresh: {
	    		// The scroll position is saved before expanding again so refreshAdapter can return
	    		// to it.
	    		saveListIndex();
	    		expandPlaylist();
	    		eventName();
	    		getActivityTitleForAnalytics();
		    } break;

	    	case R.id.repeat_mode_off: {
	    		if(currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		else processed = false;
	    	} break;

	    	case R.id.repeat_mode_single: {
	    		if(currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		else processed = false;
	    	} break;

	    	case R.id.repeat_mode_all: {
	    		if(currentPlaylist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		else processed = false;
	    	} break;

	        case R.id.shuffle_mode_off:
	        case R.id.shuffle_mode_on:
	        	processed = false;
	        	break;

			default:
			     processed = false;
		}

	    if(processed) {
	    	return true;
	    } else {
	    	return super.onOptionsItemSelected(menuItem);
	    }
	}

	/**
	 * With no fully visible row (NO_POSITION), 0 is saved. These are the activity's private
	 * preferences, the same ones refreshAdapter reads.
	 */
	private void saveListIndex() {
		if(layoutManager == null) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putInt(LIST_INDEX, index);
				editor.commit();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row. A pending reload plays track 0 when the service is idle, or paused on a different
	 * playlist. && binds tighter than ||, so a service paused on this same playlist is not
	 * restarted. reloadPending is cleared whenever a playlist and service are present, whether or
	 * not it played.
	 */
	private void refreshAdapter() {
		if(recycler == null) return;
		AudioListAdapter adapter;
		if(recycler.getAdapter() == null) {
			adapter = new AudioListAdapter(this, this, this, currentPlaylist,
				R.layout.audio_list_row_audio345364);
			recycler.setAdapter(adapter);
		} else {
			adapter = (AudioListAdapter) recycler.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			int index = settings.getInt(LIST_INDEX, 0);
			if(layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// Start playing if a reload was requested
		if(reloadPending && currentPlaylist != null && service != null) {
			boolean same = currentPlaylist.isSameAs(service.getPlaylist());
			if(service.isIdle() || service.isPaused() && !same) {
				playTrack(0);
			}
			reloadPending = false;
		}
	}

	/**
	 * The text is kept in statusText even if the title view is not found, so it survives to the
	 * next save.
	 */
	private void showStatus(String status) {
		statusText = status;
		if(titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if(titleView != null) titleView.setText(status);
	}

	/**
	 * Means the service holds a playlist matching ours, not that audio is sounding.
	 */
	private boolean isPlayingThisPlaylist() {
		return service != null &&
				currentPlaylist != null && currentPlaylist.isSameAs(service.getPlaylist());
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as a
	 * phone.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) phoneAvailable = false;
	    return phoneAvailable;
	}

	/**
	 * Expands the refresh action view as a spinner when the menu exists; otherwise sets refreshing
	 * so onCreateOptionsMenu starts it once the item is found.
	 */
	private void startRefresh() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else refreshing = true;
	}

	private void stopRefresh() {
		if(refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		refreshing = false;
	}

	/**
	 * Share is put in the toolbar with its icon or removed. Refresh is kept only when needRefresh
	 * is true, and refreshItem is captured here so later start and stop calls can reach it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if(shareInToolbar) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshing) startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.SAVE",
				null, this, Audio345364_PlaylistManager.class);
    	intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345364_playlist.json");

		Audio345364_PlaylistManager.setLoadedPlaylist(currentPlaylist);

		startService(intent);
    }

	/**
	 * The max age limits how old the saved file may be; PlaylistManagerReceiver handles the LOADED
	 * reply, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds) {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.LOAD", null,
				this, Audio345364_PlaylistManager.class);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345364_playlist.json");
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);

		startService(intent);
	}

	/**
	 * Puts a freshly built playlist, with this activity's id, type and modes, in the manager's
	 * static slot, then passes the four resource array ids and asks for a save after expanding.
	 * The spinner started here stops on the EXPANDED or expansion error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio345364_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio345364/playlist_820337_633959_345364";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio345364_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID", R.array.Audio345364_track_files);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio345364_track_titles);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio345364_track_descriptions);
		intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio345364_track_types);
    	intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", "Audio345364_playlist.json");
    	intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

    private static String eventName() {
    	String name = "Soundboard";
    	return name.toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
   	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio345364_activity_title);
   	}

	/**
	 * The layout must contain the recycler view, which onCreate uses without a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}

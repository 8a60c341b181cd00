/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Results go into the static currentPlaylist, which is where
 * a later expand or save finds its input, since neither takes a playlist from the intent. Each
 * step also writes a PlaylistStatus name to private shared preferences, which the static status
 * helpers read so other components can check progress. Cancel requests arrive through
 * onStartCommand on the main thread; it sets volatile flags and marks the active loader or
 * expander as cancelled, and the worker checks these after each long step.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a Playlist against a service action (which executes on a separate thread).
 * 
 */
public class Audio345346_PlaylistManager extends IntentService
{
  /**
   * Preferences file that holds only the STATUS key, written by setStatus and read by readStatus.
   */
  private static final String SHARED_PREFERENCES_FILENAME = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager";

  /**
   * Result broadcasts carry CATEGORY_DEFAULT, so a receiver's intent filter must declare that
   * category to match.
   */
  private static final String BROADCAST_ERROR = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Actions accepted in start intents; ACTION_CANCEL takes effect in onStartCommand, not on the
   * worker.
   */
  public static final String ACTION_CANCEL = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.selnoria.ML.ringtone.aja.Audio345346.PlaylistManager.action.SAVE";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * When this extra is absent, a load uses a maximum age of one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_TITLES_RES_ID = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Static, so shared by all Context instances
  private static Playlist currentPlaylist;

  /**
   * Returns null until a load or expand has succeeded in this process.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Replaces the playlist shared by all Context instances.
   * 
   * @param playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN until the first setStatus call. valueOf throws IllegalArgumentException if the
   * stored text is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

    if ((sp != null) && (sp.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Returns true if the Aja Playlist Manager is expanding.
   * 
   * @param contextWrapper
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the Aja Playlist Manager is loading/expanding.
   * 
   * @param contextWrapper
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the Aja Playlist Manager is saving/expanding.
   * 
   * @param contextWrapper
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Written on the main thread and read on the worker, hence volatile. Nothing in this class
   * clears it, so later load and expand intents in the same instance take the cancelled path.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader or expander of the running step, so onStartCommand and onDestroy can cancel
   * it from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  /**
   * In-memory copy of the stored status. broadcastError reports this value, so setStatus must come
   * before each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio345346_PlaylistManager()
  {
    // Names the worker thread.
    super("Audio345346_PlaylistManager");
  }

  /**
   * Attempts to load the playlist from a file. If the maxAgeMilliseconds value is greater than zero and the file is
   * older than maxAgeMilliseconds milliseconds then it will not be loaded (returns null, status =
   * PlaylistStatus.STALE).
   * 
   * @param filename
   * @param maxAgeMilliseconds
   * @return the loaded playlist, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist result = null;

    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null)
    {
      try
      {
        // The time is read before the file is loaded, so the time spent loading does not count
        // toward the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);

        // A cancelled or failed loader returns null without changing the status; onHandleIntent
        // then checks the cancel flags.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return null;

        long age = now - this.loader.timestampMillis;

        // Example: with a one-day maximum (86,400,000 ms) and a file stamped 25 hours ago, the age
        // is 90,000,000 ms, so the result is STALE and null. A timestamp in the future is also
        // stale, and a maximum of zero or less turns the check off.
        if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          result = this.loader.toPlaylist(this);

          setStatus(PlaylistStatus.FRESH);
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return result;
  }

  /**
   * Saves the playlist to a file. On success a broadcast is made with the filename, otherwise an error broadcast is
   * made.
   * 
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist or filename gives ERROR_SAVING and an error broadcast carrying the
    // filename, which may be null.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Kept in the field while the status is SAVING, so onDestroy does not mark this loader
    // cancelled.
    this.loader = new Playlist.PlaylistLoader(playlist);

    if (this.loader == null)
      return;

    try
    {
      this.loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field first, then commits synchronously, so a readStatus on another thread after
   * this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;

    SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

    if ((sp != null))
    {
      SharedPreferences.Editor editor = sp.edit();

      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());

        editor.commit();
      }
    }
  }

  /**
   * Sends an error broadcast with the current status name, plus the filename and playlist id when
   * they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only when the status is not SAVING, so a save in progress is
    // not interrupted.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called from the worker thread to handle each incoming intent.
   * 
   * @param intent
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Defaults to 24 hours in milliseconds.
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);

        return;
      }

      // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. Cancellation is checked
      // afterwards because a cancel can arrive while the file is being read.
      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

      // Note: If the user cancels the operation, this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);

        return;
      }

      // On success the status stays FRESH. The playlist is stored before the broadcast, so
      // receivers calling getCurrentPlaylist see it.
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent resultIntent = new Intent();
          resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist;
          resultIntent.putExtra(EXTRA_FILENAME, filename);

          sendBroadcast(resultIntent);
        }
      }
      else
      {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded; a failed loader leaves it at LOADING.
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(resultIntent);

        return;
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Expanding works on the playlist from an earlier load or expand; with none, it ends in
      // ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;

      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // The original id is kept because playlist is reassigned to the expanded result below.
      String originalPlaylistId = playlist.id;
      // All four array ids are needed. A missing extra gives 0, which is not a valid resource id,
      // so getStringArray throws Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns off saving. A null filename passes this test, but savePlaylist
      // then rejects it with ERROR_SAVING.
      boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        playlist = null;
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();

        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // The expander copies the source, cache and size settings from the current playlist.
            // expand takes the four resource arrays, and build produces the new playlist.
            this.expander.sourceUrl = playlist.sourceUrl;
            this.expander.cacheFolder = playlist.cacheFolder;
            this.expander.filePath = playlist.filePath;
            this.expander.maxSize = playlist.maxSize;

            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
      }

      // Cancellation is checked again because a cancel can arrive during expand; the error reports
      // the id from before expansion.
      if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);

        return;
      }
      else if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        if (playlist != null)
        {
          Intent resultIntent = new Intent();
          resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Replaces the shared playlist before broadcasting. A following save moves the status
          // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
          currentPlaylist = playlist;
          resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          sendBroadcast(resultIntent);
        }

        if (saveAfter)
        {
          savePlaylist(playlist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Saves whatever currentPlaylist holds at this point; savePlaylist sets SAVING again itself.
      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      savePlaylist(currentPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }

  }

  /**
   * Catches the stop/cancel action.
   * 
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, so cancellation takes effect while the
    // worker may be busy with an earlier intent. stopSelf with no id stops the service even if
    // intents are still queued, and onDestroy then cancels anything still running.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    // The superclass queues every intent, including a cancel, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}

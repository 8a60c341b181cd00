/*
 * Processes playlist load, expand and save requests sequentially on the IntentService worker
 * thread, announcing every outcome by broadcast. Loading reads a file with
 * Playlist.PlaylistLoader, compares its timestamp with a maximum age and, when fresh, stores the
 * playlist in the static loadedPlaylist. Expanding derives a new playlist from the stored one and
 * four string-array resources, optionally saving it afterwards, and saving writes the stored
 * playlist through a loader. Progress is recorded as a PlaylistStatus in a field and in private
 * shared preferences, which the static query helpers read. A cancel intent is intercepted in
 * onStartCommand on the main thread, flipping volatile flags that the worker inspects once its
 * long steps finish.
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

public class Audio345364_PlaylistManager extends IntentService {

    /** A load action string */
    public static final String ACTION_LOAD = "com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.LOAD";
    /** An expand action string */
    public static final String ACTION_EXPAND = "com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.EXPAND";
    /** A save action string */
    public static final String ACTION_SAVE = "com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.SAVE";
    /** A cancel action string */
    public static final String ACTION_CANCEL = "com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.action.CANCEL";

    // extras
    /** The filename of the playlist to be used */
    public static final String EXTRA_FILENAME ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME";
    /** The maximum age that a playlist is considered fresh */
    public static final String EXTRA_MAX_AGE_MILLISECS ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Identifies the resource id of an array holding file names for playlist expansion */
    public static final String EXTRA_FILES_RES_ID ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID";
    /** Identifies the resource id of an array holding file titles for playlist expansion */
    public static final String EXTRA_TITLES_RES_ID ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID";
    /** Identifies the resource id of an array holding file descriptions for playlist expansion */
    public static final String EXTRA_DESCRIPTIONS_RES_ID ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Identifies the resource id of an array holding track types for playlist expansion */
    public static final String EXTRA_TRACK_TYPES_RES_ID ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Indicates whether an expanded playlist should be saved or not */
    public static final String EXTRA_SAVE_AFTER_EXPANDING ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Identifies the current status of the playlist */
    public static final String EXTRA_STATUS ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS";
    /** Identifies a playlist */
    public static final String EXTRA_PLAYLIST_ID ="com.selnoria.ML.ringtone.aja.PlaylistManager.extra.PLAYLIST_ID";

    /** Default max age is 24 hours */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000l;

    // broadcasts
    /** A playlist loaded broadcast message */
    public static final String BROADCAST_PLAYLIST_LOADED ="com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** A playlist not loaded broadcast message */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** A playlist expanded broadcast message */
    public static final String BROADCAST_PLAYLIST_EXPANDED ="com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** A playlist saved broadcast message */
    public static final String BROADCAST_PLAYLIST_SAVED ="com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** An error broadcast message */
    public static final String BROADCAST_ERROR ="com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus writes to this preference file and readStatus reads from it, so the recorded
     * status survives after the service instance that wrote it is gone.
     */
    private static final String PREFERENCES_NAME = "com.selnoria.ML.ringtone.aja.Audio345364.PlaylistManager";
    private static final String STATUS_KEY="STATUS";

    // The status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // A loaded/created playlist. static to preserve through lifetime of application
    private static Playlist loadedPlaylist = null;
    // Access to loader to set cancelled flag
    private volatile Playlist.PlaylistLoader loader = null;
    // Access to expander to set cancelled flag
    private volatile Playlist.PlaylistExpander expander = null;
    // The cancelled flag
    private volatile boolean cancelled = false;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio345364_PlaylistManager() {
        super("Audio345364_PlaylistManager");
    }

    /**
     * Gives the static playlist from the latest successful load, successful expand or
     * setLoadedPlaylist call. It is null before any of these, and every instance of the service
     * shares it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Yields a playlist only if the loader is neither cancelled nor failed and the file is fresh,
     * and null otherwise. STALE, NOT_FOUND or ERROR_LOADING records the cause; when the loader
     * reports cancelled or failed without throwing, the status set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        // Held in the field rather than a local so that onStartCommand and onDestroy on the main
        // thread can cancel the load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age counts from when this request began
                // loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestampMillis;
                    // A max_age of zero or below skips the freshness check. With the default
                    // 86,400,000 ms, a timestamp 100,000,000 ms old gives age > max_age and the
                    // status STALE. A timestamp in the future makes age negative, which is also
                    // stale.
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only fresh data becomes a Playlist; stale data is read and then dropped,
                        // leaving the result null.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException catch because FileNotFoundException
                // extends IOException; the order yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets any context see the persisted status, defaulting to UNKNOWN before anything is stored.
     * Enum valueOf throws IllegalArgumentException for an unknown name, but setStatus only stores
     * constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // With MODE_PRIVATE, only this application can read the preference file.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        }
        return status;
    }

    /**
     * Sets the static playlist that a later ACTION_SAVE writes out and ACTION_EXPAND starts from.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio345364_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * The playlist must be non-null and the filename non-empty. Success sets SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename, or an IOException from the write
     * all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before swapping in the new loader means an onDestroy during the write
            // sees SAVING and leaves the write running.
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist replaces whatever the shared loader field held from
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // This return bypasses the error path below, which handles only rejected input and
                // failed writes.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The volatile field serves this instance and the preference serves readStatus. commit is
     * synchronous, which the worker thread can tolerate.
     */
    private void setStatus(PlaylistStatus aStatus) {
        // Also save as a preference so the status can be read through readStatus
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached, so each caller sets its failure status before calling.
     * The filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This helper and the two that follow use the persisted value, so they show the last status
     * recorded rather than whether work is still running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled by writing its state and the expander by calling cancel(). Both are
     * cancelled only while pending or running, so completed work keeps its final state.
     */
    @Override
    public void onDestroy() {
        // If the service is destroyed while loading or expanding, then the task being done
        // in the worker thread is cancelled. The loader is left alone while the playlist
        // is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes on the worker thread, handling one queued intent at a time by action. Unknown
     * actions fall through with no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is touched, so isLoadingOrExpanding returns
                // true throughout the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives the 24-hour default, and a value of zero or less disables
                // the staleness test.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // If the service flag, the loader's state or a leftover expander on this
                    // instance shows a cancel, the outcome is CANCELLED_LOADING instead of a
                    // loaded or not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces loadedPlaylist; stale, missing
                                // or unreadable files keep the prior playlist.
                                loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            // The status extra gives the reason nothing loaded, for instance STALE
                            // or NOT_FOUND.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                boolean saveFlag = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static once into a local keeps this branch on a single playlist even
                // if setLoadedPlaylist changes it meanwhile.
                final Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    final String playlistId = loaded.id;// Don't want to rely on loadedPlaylist remaining loaded
                    // Missing extras leave ids at 0, and getStringArray throws
                    // Resources.NotFoundException for ids it cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the boolean extra to be true and the filename not to be
                    // empty. A null filename passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveFlag = true;
                    }
                    // A cancel received before expansion began avoids reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        // Resolve the resource ids here and pass the arrays to the expander
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a main-thread cancel can reach the expander
                            // during expand.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // Carry the properties of the loaded playlist over to the expander
                                expander.description		= loaded.description;
                                expander.source		= loaded.source;
                                expander.author 	= loaded.author;
                                expander.version	= loaded.version;
                                // The four resolved arrays go into expand, and build yields the
                                // playlist that replaces the loaded one if no cancel intervenes.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This re-check catches a cancel made during expansion. A built playlist is
                    // then discarded and loadedPlaylist stays as before. && binds tighter than ||.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, so a following
                            // ACTION_SAVE writes it.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(resultIntent);
                        }
                        // Saving after the broadcast means receivers get PLAYLIST_EXPANDED before
                        // PLAYLIST_SAVED or the error broadcast.
                        if (saveFlag) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // This status is reached when getResources returned null and no playlist
                        // was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded or set playlist, expansion cannot start, and the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This writes whatever loadedPlaylist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // action cancel
                // Cancelled at onStartCommand, so ignore in onHandleIntent
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before queueing, so a cancel takes effect
     * immediately rather than waiting behind the task it targets. super still queues the cancel
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The service never resets cancelled, so any later load or expand on this same
                // instance is reported as cancelled.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf requests shutdown; onDestroy then cancels again any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

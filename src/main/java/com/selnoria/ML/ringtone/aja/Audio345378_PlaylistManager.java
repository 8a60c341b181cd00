/*
 * Runs playlist load, expand and save requests in a background IntentService, and reports every
 * result by broadcast and by a status kept in shared preferences. Requests are handled one at a
 * time on a worker thread. LOAD reads a playlist file through PlaylistLoader and keeps it only if
 * its timestamp is recent enough, EXPAND rebuilds the current playlist from four string-array
 * resources with PlaylistExpander, and SAVE writes the current playlist to a named file. The
 * static currentPlaylist links these steps, so EXPAND and SAVE depend on an earlier LOAD, EXPAND
 * or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, and the
 * worker checks the flags it sets after each long step.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.selnoria.ML.ringtone.aja.Playlist.PlaylistExpander;
import com.selnoria.ML.ringtone.aja.Playlist.PlaylistLoader;
import com.selnoria.ML.ringtone.aja.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345378_PlaylistManager extends IntentService {


    /**
     * Written by a CANCEL on the main thread and read by the worker thread, hence volatile;
     * nothing resets it for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it stays set across service instances while the process lives; LOAD and EXPAND
     * replace it only on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast include its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio345378_PlaylistManager() {
        super("Audio345378_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back a playlist only if the file loads and passes the age test, else null. The stale,
     * missing and IOException cases store STALE, NOT_FOUND or ERROR_LOADING for the caller's
     * broadcast; a cancelled or failed loader returns without changing the LOADING status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before the load so that time spent reading the file is not added to the
                // playlist's age.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // Example: with the one-day default of 86,400,000 ms and a stored timestamp
                // 90,000,000 ms before the start, the age exceeds the maximum and the result is
                // STALE.
                long ageMillis = startTimeMillis - loader.timestampMillis;
                // Zero or a negative maximum disables the test; a timestamp later than the start
                // gives a negative age and is treated as stale.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    Playlist playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                status = PlaylistStatus.STALE;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return null;
    }

    /**
     * Lets any context query the status stored by setStatus without binding to the service; it
     * returns UNKNOWN when nothing is stored, and the stored text must be a PlaylistStatus
     * constant name or valueOf fails.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves by building a PlaylistLoader around the playlist, then broadcasts PLAYLIST_SAVED with
     * the file name; a null playlist, a missing or empty name, or an IOException ends in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Both rejected input and a write that threw IOException, after its catch block, end here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the "STATUS" preference in step so the static helpers report what the
     * worker is doing.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit stores the value synchronously, so it is in place before any broadcast
                // that follows and receivers read the new status.
                editor.commit();
            }
        }
    }

    /**
     * Builds the ERROR broadcast from the current status name and adds the file name or playlist
     * id only when non-null; each caller first sets the failing or cancelled status it wants
     * reported.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true during an expansion as well, so anyone waiting for loading to end also waits
     * for EXPAND.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while expanding, since an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On teardown a loader still pending or running is cancelled, except while saving, so a
        // save in progress is left to complete.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME");
                // With no usable file name the request ends with ERROR_LOADING before any load is
                // attempted.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The allowed age defaults to one day when the MAX_AGE_MILLISECS extra is absent;
                // zero or less accepts any age.
                Playlist playlist = loadPlaylist(fileName, intent.getLongExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // A CANCEL handled on the main thread during the load is detected here, and any
                // set cancel flag reports CANCELLED_LOADING even when a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    Intent resultIntent;
                    if (playlist != null) {
                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(resultIntent);

                        }
                        return;
                    }
                    resultIntent = new Intent();
                    resultIntent.setAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Reports why loading failed, for example STALE or NOT_FOUND, or LOADING when
                    // the loader failed without an exception.
                    resultIntent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(resultIntent);
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

            } else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input is the shared playlist left by an earlier request or
                // setCurrentPlaylist; if it is null, the result is ERROR_EXPANDING with neither
                // file name nor playlist id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Intent resultIntent;
                    String playlistId = oldPlaylist.id;
                    // Each of the four ids defaults to 0 and must name a string-array resource, or
                    // getStringArray fails.
                    int fileNamesResId = intent.getIntExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME");
                    // A null name makes this test true, so a save requested without a name still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old id and name and is then given the
                            // old title, author, description and genre; expand takes the arrays as
                            // file names, titles, descriptions, then track types.
                            this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Repeated after expansion because a CANCEL may have come in while expand and
                    // build ran.
                    if (!this.cancelled && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                resultIntent = new Intent();
                                resultIntent.setAction("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers can fetch the expanded
                                // playlist, matching what LOAD does.
                                currentPlaylist = playlist;
                                resultIntent.putExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(resultIntent);

                            }
                            // With saving requested, status goes from EXPANDED to SAVING and then
                            // to SAVED or ERROR_SAVING, each with its own broadcast.
                            if (save) {
                                savePlaylist(playlist, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if ("com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses the shared playlist; when there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selnoria.ML.ringtone.aja.PlaylistManager.extra.FILENAME"));
                return;
            } else {
                // Cancellation is handled in onStartCommand.
                "com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, which lets CANCEL
        // act while the worker thread is still busy with an earlier intent.
        if (intent != null && "com.selnoria.ML.ringtone.aja.Audio345378.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Ends the service immediately; the loader and expander are already marked cancelled
            // when onDestroy runs.
            stopSelf();
        }
        // The CANCEL intent is queued like any other but leads to no action in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

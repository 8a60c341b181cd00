/*
 * Runs as an Android service that keeps a map from remote audio URIs to local cache entries and
 * hands its query and update calls to that map. Loading, saving and downloading are done by
 * separate helper services (AudioCacheLoader, AudioCacheSaver, FileDownloader), which are started
 * with intents and answer with broadcasts caught by the three inner receivers. Switching to a
 * different cache file first saves the loaded one and records the new name as pending; the saver
 * receiver starts the pending load once the save is reported saved, cancelled or failed. Status
 * changes in the map are rebroadcast as STATUS_CHANGE and then passed to the optional listener set
 * through setListener. Receivers are registered in onCreate; onDestroy unregisters them, starts a
 * save of the loaded cache and drops the map.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads audio files and keeps them in a cache that can be reached.
 */
public class AudioCacheService extends Service
    implements CacheLoaderTask {

  /**
   * The name of the file holding what is known of the downloaded files, as loaded now.
   */
  private String loadedFilename = "";

  /**
   * Name of the cache file a load was started for; startLoad skips a second request for this name,
   * and loader broadcasts carrying any other name are ignored. It is reset to "" when a result
   * arrives and in onCreate and onDestroy.
   */
  private String loadingFilename;
  private boolean loading;

  /**
   * Name of the cache file a save was started for; it plays the same role for startSave and the
   * saver receiver that loadingFilename plays for loading.
   */
  private String savingFilename;
  private boolean saving;

  /**
   * Cache file to load once the running save finishes; "" means none is queued.
   */
  private String pendingFilename = "";

  /**
   * Starts as a fresh map, is replaced by the map parcelled in a loader LOADED broadcast, and is
   * null after onDestroy. The delegating methods below check for null and return a neutral value
   * instead.
   */
  private CacheLoaderTask cache = new AudioCacheMap();

  private final Handler handler = new Handler();

  /**
   * Outside observer set through setListener; it is told of each status change after the
   * STATUS_CHANGE broadcast has been sent.
   */
  private CacheListener listener;

  /**
   * Sends the whole current map as a Parcelable extra to AudioCacheSaver together with the target
   * file name. While the same name is still being saved a repeat request is dropped, so two quick
   * saves of one file start one saver.
   */
  private void startSave(String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cache == null) {
      return;
    }
    if (filename.equals(savingFilename)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The cast holds for every map this class stores, since each is created as, or cast to, an
    // AudioCacheMap.
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_CACHE",
      (AudioCacheMap) cache);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);

    saving = true;
    savingFilename = filename;

    startService(intent);
  }

  /**
   * Called from the map's internal listener; the status goes out as its enum name, e.g. READY
   * travels as the string "READY".
   */
  final void broadcastStatus(String uri, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.STATUS", status.name());
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILE", uri);
    sendBroadcast(intent);
  }

  /**
   * Sends the same ERROR action as broadcastError(uri, errmsg), but with an empty FILE and no
   * message; it is used for saver and loader failures and for downloader errors that carry no
   * message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Each query and setter below forwards to the map; once onDestroy has nulled it they return
   * false, "", NONE or an empty item, or do nothing, instead of failing.
   */
  @Override
  public final boolean hasItem(String uri) {
    if (cache != null) {
      return cache.hasItem(uri);
    }
    return false;
  }

  @Override
  public final boolean isCached(String uri) {
    if (cache != null) {
      return cache.isCached(uri);
    }
    return false;
  }

  @Override
  public final CacheItem getItem(String uri) {
    if (cache != null) {
      return cache.getItem(uri);
    }
    return CacheItem.empty();
  }

  @Override
  public final CacheItem.Status getItemStatus(String uri) {
    if (cache != null) {
      return cache.getItemStatus(uri);
    }
    return CacheItem.Status.NONE;
  }

  @Override
  public final String getItemPath(String uri) {
    if (cache != null) {
      return cache.getItemPath(uri);
    }
    return "";
  }

  @Override
  public final String getItemTempPath(String uri) {
    if (cache != null) {
      return cache.getItemTempPath(uri);
    }
    return "";
  }

  @Override
  public final String createItemPath(String uri) {
    if (cache != null) {
      return cache.createItemPath(uri);
    }
    return "";
  }

  @Override
  public final String getCacheDirPath() {
    if (cache != null) {
      return cache.getCacheDirPath();
    }
    return "";
  }

  /**
   * Stores the outside listener here rather than in the map, because the map holds the internal
   * listener from onCreate, which forwards to this field.
   */
  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setItemProgress(String uri, int progress) {
    if (cache != null) {
      cache.setItemProgress(uri, progress);
    }
  }

  @Override
  public final void setItemStatusAt(
    String uri, int status, CacheItem.Status newStatus) {
    if (cache != null) {
      cache.setItemStatusAt(uri, status, newStatus);
    }
  }

  @Override
  public final void setItemStatus(String uri, CacheItem.Status newStatus) {
    if (cache != null) {
      cache.setItemStatus(uri, newStatus);
    }
  }

  @Override
  public final void setItemPath(String uri, String filename) {
    if (cache != null) {
      cache.setItemPath(uri, filename);
    }
  }

  @Override
  public final void setItemFlag(String uri, boolean flag) {
    if (cache != null) {
      cache.setItemFlag(uri, flag);
    }
  }

  /*
    MARK: - Asynchronous caching open/close
   */

  final void startLoad(String filename) {
    // Starts AudioCacheLoader for the file unless the name is empty, the map is gone or the same
    // file is already loading; the result comes back through AudioCacheLoaderReceiver. Clearing a
    // matching pendingFilename stops the saver receiver from starting the same load a second time.
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cache == null) {
      return;
    }
    if (filename.equals(loadingFilename)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);

    loading = true;
    loadingFilename = filename;

    startService(intent);

    if (filename.equals(pendingFilename)) {
      pendingFilename = "";
    }
  }

  public final void requestLoad(String filename) {
    // filename must not be null, since length() is called on it first.
    if (filename.length() <= 0) {
      return;
    }
    // With nothing loaded yet there is nothing to save, so the load starts at once.
    if (loadedFilename == null || loadedFilename.length() == 0) {
      startLoad(filename);
      return;
    }
    // Example: with "a.dat" loaded, a request for "b.dat" sets pending to "b.dat" and saves
    // "a.dat"; when the SAVED broadcast for "a.dat" arrives, the saver receiver calls
    // startLoad("b.dat"). A request for the loaded file only drops any pending switch.
    if (!filename.equals(loadedFilename)) {
      // save the current cache first; the pending one is loaded once saving ends
      pendingFilename = filename;
      startSave(loadedFilename);
    } else {
      pendingFilename = "";
    }
  }

  /*
    MARK: - Asynchronous audio download
   */

  public final boolean download(String uri, boolean overwrite, boolean autoplay) {
    // Returns true when an ALREADY_IN_CACHE broadcast was sent or a download service was started,
    // and false for a missing map, an empty URI or a refusal by CachePolicy.
    if (cache == null) {
      return false;
    }
    if (uri == null || uri.length() <= 0) {
      return false;
    }

    // If overwrite is false and the entry is cached with its file still on disk, the entry is
    // marked READY and the caller gets ALREADY_IN_CACHE with the existing path, with no network
    // use. If the file is gone, a new download follows.
    if (!overwrite && cache.isCached(uri)) {
      String path = cache.getItemPath(uri);
      File file = new File(path);
      if (file.exists()) {
        cache.setItemStatus(uri, CacheItem.Status.READY);
        Intent intent = new Intent();
        intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
        intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH", path);
        intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return true;
      }
    }

    // The policy check applies only to real downloads, after the cache-hit path above.
    if (!CachePolicy.isAllowed()) {
      return false;
    }

    // QUEUED is set before the downloader starts; DOWNLOADING is set later by the receiver, and
    // cancelDownload sends nothing while the status is still QUEUED.
    cache.setItemStatus(uri, CacheItem.Status.QUEUED);

    // Creates the cache directory and its parents before a path inside it is handed out.
    new File(cache.getCacheDirPath()).mkdirs();

    String path = cache.createItemPath(uri);

    cache.setItemPath(uri, path);

    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
    // The path is read back from the map after setItemPath, so the downloader writes where the
    // entry points.
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH", cache.getItemPath(uri));
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", autoplay);
    // The downloader is always told not to overwrite; the overwrite argument only decides whether
    // the cache-hit check above is skipped.
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.OVERWRITE", false);

    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra(
      "com.selnoria.ML.ringtone.aja.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

    startService(intent);
    return true;
  }

  /*
    MARK: - Cancel running download
   */

  public final void cancelDownload(String uri) {
    // A CANCEL action is sent to FileDownloader only when the status is DOWNLOADING; for QUEUED
    // and any other status nothing happens. The status turns CANCELLED only when the downloader's
    // CANCELLED broadcast reaches FileDownloaderReceiver.
    if (cache == null) {
      return;
    }
    if (uri == null || uri.length() <= 0) {
      return;
    }
    CacheItem.Status status = cache.getItemStatus(uri);
    if (status == CacheItem.Status.QUEUED) {
      // only a running download is cancelled
    } else if (status == CacheItem.Status.DOWNLOADING) {
      Intent intent =
        new Intent("com.selnoria.ML.ringtone.aja.FileDownloader.action.CANCEL",
          null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
      startService(intent);
    }
  }

  /**
   * Shared by the saver and loader receivers, so FILENAME here is a cache file name, not an audio
   * URI.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /*
    MARK: - delete downloaded file
   */
  final void broadcastDeleted(String uri, String path) {
    // Reports a finished deletion with the URI and the path of the removed file.
    Intent intent = new Intent();
    intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH", path);
    sendBroadcast(intent);
  }

  public final boolean deleteCachedFile(final String uri) {
    // Returns false when the map is gone, the URI is empty, CachePolicy refuses or the URI is not
    // cached; otherwise it returns true at once, while a real deletion still runs on FileDeleter
    // and reports later through DELETED or ERROR.
    if (cache == null) {
      return false;
    }
    if (uri == null || uri.length() <= 0) {
      return false;
    }
    if (!CachePolicy.isAllowed()) {
      return false;
    }
    if (!cache.isCached(uri)) {
      return false;
    }
    final String path = cache.getItemPath(uri);
    // An empty stored path counts as success and leaves the entry unchanged.
    if (path == null || path.length() <= 0) {
      return true;
    }
    if (new File(path).exists()) {
      new FileDeleter(new FileDeleter.DeleteCallback() {
        @Override
        public final void onResult(boolean deleted) {
          // After a deletion the entry is reset as in the missing-file case below: flag cleared
          // and status READY.
          if (deleted) {
            cache.setItemFlag(uri, false);
            cache.setItemStatus(uri, CacheItem.Status.READY);
            broadcastDeleted(uri, path);
          } else {
            // The error text comes from a string resource formatted with the path.
            String error =
              getString(R.string.unable_to_delete_file, path);
            broadcastError(uri, error);
          }
        }
      }).execute(path);
    } else {
      // When the file is already missing, the entry is reset at once and no DELETED broadcast is
      // sent.
      cache.setItemFlag(uri, false);
      cache.setItemStatus(uri, CacheItem.Status.READY);
    }
    return true;
  }

  /*
    MARK: - Broadcast error
   */
  final void broadcastError(String uri, String errmsg) {
    // Carries both the message and the URI, unlike the no-argument broadcastError.
    Intent intent = new Intent();
    intent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE", errmsg);
    intent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILE", uri);
    sendBroadcast(intent);
  }

  /*
    MARK: - Callback for Activity, Service bind
   */

  /**
   * @see android.app.Service#onBind(Intent)
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  /**
   * @see android.app.Service#onUnbind(Intent)
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again later.
    return true;
  }

  /**
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    // A null map or the shared AudioCacheMap.EMPTY_CACHE is replaced, so new items are never
    // written into EMPTY_CACHE.
    if (cache == null
      || cache == AudioCacheMap.EMPTY_CACHE) {
      cache = new AudioCacheMap();
    }

    // Internal listener: each status change in the map is broadcast as STATUS_CHANGE and then
    // passed to the outside listener. The loader receiver installs an identical one on the map it
    // loads, because that map replaces this one.
    cache.setListener(new CacheListener() {
      @Override
      public final void onStatusChanged(
        String uri, CacheItem.Status status) {
        broadcastStatus(uri, status);
        if (listener != null) {
          listener.onStatusChanged(uri, status);
        }
      }
    });

    // The null checks keep each receiver from being registered twice on one instance.
    if (downloaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);

        // Save state is reset together with the receiver that would have ended it.
        saving = false;
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);

        loading = false;
        loadingFilename = "";
      }
    }
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From TIRAMISU the receiver is registered as not exported, so broadcasts from other apps do
    // not reach it; older versions use the two-argument call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Receivers are removed first, so results arriving after shutdown touch no state of this
    // instance.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;

      // Clearing savingFilename here lets the startSave below pass its duplicate check even if a
      // save of the same file was still running.
      saving = false;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;

      loading = false;
      loadingFilename = "";
    }

    // This must run before cache is set to null, because startSave returns early when there is no
    // map. When nothing was ever loaded the name is "" and no save starts.
    startSave(loadedFilename);

    if (cache != null) {
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent's action; save and load fall back to a fixed default file name when
    // FILENAME is missing or empty.
    String action = intent.getAction();

    // Starting with this action only brings the service up.
    if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.START")) {
      // nothing to do, the service is already running
    } else if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.selnoria.ML.ringtone.aja_cache.dat";
      }
      startSave(filename);
    } else if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.selnoria.ML.ringtone.aja_cache.dat";
      }
      startLoad(filename);
    } else if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.SET_ITEM")) {
      // TODO: ACTION_SET_ITEM
    } else if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI");
      boolean overwrite =
        intent.getBooleanExtra("com.selnoria.ML.ringtone.aja.extra.OVERWRITE", false);
      boolean autoplay =
        intent.getBooleanExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", false);
      download(uri, overwrite, autoplay);
    } else if (action.equals("com.selnoria.ML.ringtone.aja.AudioCache.action.DELETE")) {
      deleteCachedFile(
        intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI"));
    }

    // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
    // request arrives.
    return START_NOT_STICKY;
  }

  /*
    MARK: - Broadcast Receivers
   */

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Acts only on results for savingFilename and ignores others. Each outcome (saved, cancelled,
   * error) clears the save state and then starts the pending load, so a queued cache switch goes
   * ahead even when the save fails.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.selnoria.ML.ringtone.aja.extra.FILENAME");

        // A successful save is relayed as this service's own SAVED broadcast.
        if (filename != null && filename.equals(savingFilename)) {
          {
            Intent relayIntent = new Intent();
            relayIntent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.SAVED");
            relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);
            sendBroadcast(relayIntent);
          }

          saving = false;
          savingFilename = "";

          if (pendingFilename != null && pendingFilename.length() > 0) {
            // savingFilename is already cleared, so a later save of the same file is not treated
            // as a duplicate.
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.selnoria.ML.ringtone.aja.extra.FILENAME");

        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);

          saving = false;
          savingFilename = "";

          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(
          "com.selnoria.ML.ringtone.aja.extra.FILENAME");

        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();

          saving = false;
          savingFilename = "";

          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoad(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Acts only on results for loadingFilename. LOADED replaces the whole map with the parcelled one
   * and records its file as loadedFilename; CANCELLED and ERROR leave the current map and
   * loadedFilename unchanged.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");

        if (filename == null || !filename.equals(loadingFilename)) {
          return;
        }

        loadedFilename = filename;
        // From here on every delegating method and the download receiver work on the loaded map.
        cache = (AudioCacheMap) 
          intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_CACHE");

        // A switch to this same file is already done, so it must not be run again from the saver
        // receiver.
        if (filename.equals(pendingFilename)) {
          pendingFilename = "";
        }

        // The loaded map gets the same forwarding listener as in onCreate, so its status changes
        // are still broadcast and passed to the outside listener.
        cache.setListener(new CacheListener() {
          @Override
          public final void onStatusChanged(
            String uri, CacheItem.Status status) {
            broadcastStatus(uri, status);
            if (listener != null) {
              listener.onStatusChanged(uri, status);
            }
          }
        });

        {
          Intent relayIntent = new Intent();
          relayIntent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.LOADED");
          relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
          relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);
          sendBroadcast(relayIntent);
        }

        // Load state is cleared last, after the relay broadcast.
        loading = false;
        loadingFilename = "";
        return;
      }

      if ("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
        if (filename == null || !filename.equals(loadingFilename)) {
          return;
        }
        broadcastCancelled(filename);

        loading = false;
        loadingFilename = "";
        return;
      }

      if ("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
        if (filename == null || !filename.equals(loadingFilename)) {
          return;
        }
        broadcastError();

        loading = false;
        loadingFilename = "";
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Process downloading status broadcast
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each branch ignores an empty URI and any URI missing from the current map, e.g. one whose
      // download began before another cache file was loaded into a map that lacks it. Status
      // changes made here also go out as STATUS_CHANGE through the map's listener.
      String action = intent.getAction();

      // This branch stands alone, but an action matching it matches none of the branches below, so
      // only one branch runs.
      if ("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        if (!cache.hasItem(uri)) {
          return;
        }
        String path =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH");
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);

        Intent relayIntent = new Intent();
        relayIntent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.DOWNLOADING");
        relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH", path);
        sendBroadcast(relayIntent);
      }

      if ("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        if (!cache.hasItem(uri)) {
          return;
        }

        String path =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH");
        // The flag set here is the one deleteCachedFile clears; DOWNLOADED is set after it.
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

        boolean autoplay =
          intent.getBooleanExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", false);

        // The relay keeps the AUTOPLAY value sent with the download request.
        Intent relayIntent = new Intent();
        relayIntent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.DOWNLOADED");
        relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI", uri);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.TO_PATH", path);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.AUTOPLAY", autoplay);
        sendBroadcast(relayIntent);
      } else if ("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        if (!cache.hasItem(uri)) {
          return;
        }

        // A cancel only updates the status; no separate CANCELLED broadcast is relayed.
        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
      } else if ("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        if (!cache.hasItem(uri)) {
          return;
        }

        cache.setItemStatus(uri, CacheItem.Status.ERROR);
        String errmsg =
          intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE");
        // Without a message the generic ERROR is sent, with no URI; with one, the relay below
        // carries both.
        if (errmsg == null || errmsg.length() <= 0) {
          broadcastError();
          return;
        }

        Intent relayIntent = new Intent();
        relayIntent.setAction("com.selnoria.ML.ringtone.aja.AudioCache.broadcast.ERROR");
        relayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE", errmsg);
        relayIntent.putExtra("com.selnoria.ML.ringtone.aja.extra.FILE", uri);
        sendBroadcast(relayIntent);
      }
    }
  }

}

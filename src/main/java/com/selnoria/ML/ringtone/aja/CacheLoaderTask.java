/*
 * Contract for a per-uri audio cache. Getters look up an entry's status and paths, and setters
 * change one field of one entry. Status changes are reported to the single listener given through
 * setListener.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * The audio cache: an entry per uri. Implemented by AudioCacheMap, and by AudioCacheService,
 * which forwards to its map.
 */
public interface CacheLoaderTask {

  /**
   * True for any entry the cache holds, whatever its status or file flag.
   */
  boolean hasItem(String uri);

  /**
   * True when the entry exists and its file flag is set. The file itself is not checked.
   */
  boolean isCached(String uri);

  /**
   * CacheItem.empty() gives the shape of an entry the cache does not hold.
   */
  CacheItem getItem(String uri);

  CacheItem.Status getItemStatus(String uri);

  String getItemPath(String uri);

  String getItemTempPath(String uri);

  /**
   * A new file path inside getCacheDirPath(). The directory may not exist yet.
   */
  String createItemPath(String uri);

  String getCacheDirPath();

  void setListener(CacheListener listener);

  /**
   * Stores the value in the entry's progress field, the stored playback progress.
   */
  void setItemProgress(String uri, int progress);

  /**
   * Sets newStatus only when the entry's status has the ordinal status.
   */
  void setItemStatusAt(String uri, int status, CacheItem.Status newStatus);

  /**
   * Sets the status and tells the listener.
   */
  void setItemStatus(String uri, CacheItem.Status newStatus);

  void setItemPath(String uri, String path);

  /**
   * Sets the entry's fileAvailable flag, which is what isCached reads.
   */
  void setItemFlag(String uri, boolean flag);
}

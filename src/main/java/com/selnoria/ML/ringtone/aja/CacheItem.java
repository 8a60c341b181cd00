/*
 * Mutable record of one cache entry. Callers read and write its public fields (status, file flag,
 * uri, path and progress) directly.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * One entry of the audio cache: the downloaded file of a uri and its state.
 */
public class CacheItem {

  /**
   * Sent by name in broadcasts, so receivers map it back with valueOf.
   */
  public enum Status {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
    PLAYING, STREAMING, STOPPED, PAUSED
  }

  /**
   * New entries start at NONE; setItemStatus on the cache is the change that reaches the listener.
   */
  public Status status = Status.NONE;

  /**
   * Set once the file is downloaded, cleared when it is deleted or found missing.
   */
  public boolean fileAvailable;

  /**
   * Both start as empty strings rather than null until the cache fills them.
   */
  public String uri = "";
  public String path = "";

  /**
   * Stored playback progress.
   */
  public int progress;

  /**
   * A new entry with no file and status NONE, for a uri the cache does not hold.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}

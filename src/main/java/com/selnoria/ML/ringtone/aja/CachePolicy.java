/*
 * Two fixed switches for the cache code. Each returns a constant, so changing caching behaviour
 * means editing these return values.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * What the audio cache may do.
 */
public final class CachePolicy {

  /**
   * Files may be downloaded into the cache and deleted from it.
   */
  public static boolean isAllowed() {
    return true;
  }

  /**
   * Queued items are not downloaded on their own.
   */
  public static boolean isAutoDownloadEnabled() {
    return false;
  }
}

/*
 * Callback the cache invokes with a uri and the status just set on that uri's entry.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Told of every status set on a cache entry.
 */
public interface CacheListener {
  void onStatusChanged(String uri, CacheItem.Status status);
}

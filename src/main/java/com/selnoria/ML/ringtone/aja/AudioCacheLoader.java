/*
 * Loads the saved cache on the service's worker thread. Every request produces exactly one
 * broadcast, limited to this app's package. LOADED carries the map, which is empty when no file
 * exists yet, and ERROR replaces it when reading fails partway. FILENAME is attached in every
 * case, so a receiver can match the reply to its request.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved in the app file named by FILENAME, off the main thread, and answers
 * with LOADED (the map in AUDIO_CACHE) or ERROR, FILENAME echoed back.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
    Intent result = new Intent("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.LOADED");
    try (DataInputStream in = new DataInputStream(
      new BufferedInputStream(openFileInput(filename)))) {
      result.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
    } catch (FileNotFoundException e) {
      // Nothing saved yet: an empty cache is loaded, so that AudioCacheService records the name
      // and saves its cache under it later.
      result.putExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_CACHE", new AudioCacheMap());
    } catch (IOException e) {
      // Only the action changes, and no AUDIO_CACHE extra is attached on this path, because
      // putExtra runs only after a full read.
      result.setAction("com.selnoria.ML.ringtone.aja.AudioCacheLoader.broadcast.ERROR");
    }

    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Limiting the broadcast to this package keeps the cache data inside the app.
    result.setPackage(getPackageName());
    result.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);
    sendBroadcast(result);
  }
}

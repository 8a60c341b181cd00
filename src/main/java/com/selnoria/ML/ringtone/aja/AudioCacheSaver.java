/*
 * Saves a parcelled cache map on the service's worker thread and always answers with one
 * broadcast, limited to this package and carrying the file name. The file is opened in private
 * mode, which replaces any earlier contents. writeTo sets the layout, and AudioCacheLoader reads
 * it back through readFrom.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app file named by FILENAME, off the main thread,
 * and answers with SAVED or ERROR, FILENAME echoed back.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioCacheMap cache =
      intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.extra.AUDIO_CACHE");
    String filename = intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME");
    String action = "com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.SAVED";
    try (DataOutputStream out = new DataOutputStream(
      new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
      cache.writeTo(out);
    } catch (IOException e) {
      // A failure while opening or writing turns the reply into ERROR; a partly written file is
      // left in place.
      action = "com.selnoria.ML.ringtone.aja.AudioCacheSaver.broadcast.ERROR";
    }

    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.setPackage(getPackageName());
    result.putExtra("com.selnoria.ML.ringtone.aja.extra.FILENAME", filename);
    sendBroadcast(result);
  }
}

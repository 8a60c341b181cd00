/*
 * A started service that takes download and cancel commands as intents and runs them in arrival
 * order on one worker thread. A download fetches the uri over HTTP into the target path and checks
 * the response code and a caller-supplied list of refused MIME types. It then broadcasts its state
 * only to receivers in this package. A cancel works through a shared volatile field that the copy
 * loop polls between buffers. Each command stops the service by its own start id, so the service
 * ends only after the last queued command has run.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on a worker thread and reports each one by broadcast:
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

  /**
   * These keys are used both on incoming command intents and on the broadcasts this service sends.
   */
  private static final String EXTRA_FROM_URI = "com.selnoria.ML.ringtone.aja.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.selnoria.ML.ringtone.aja.extra.TO_PATH";
  private static final String EXTRA_AUTOPLAY = "com.selnoria.ML.ringtone.aja.extra.AUTOPLAY";
  private static final String EXTRA_ERROR_MESSAGE =
    "com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE";

  /**
   * One thread keeps downloads sequential, so only one copy loop reads cancelUri at a time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Uri whose running download is to stop. Cleared when a download starts, before its
   * DOWNLOADING broadcast, since a cancel is only sent after that.
   */
  private volatile String cancelUri;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    // A cancel is recognised only by this action string; any other action, including none, is
    // treated as a download.
    final boolean cancel =
      "com.selnoria.ML.ringtone.aja.FileDownloader.action.CANCEL".equals(intent.getAction());
    if (cancel) {
      // This is written on the main thread before queuing. The running download sees it at its
      // next buffer instead of waiting in the queue behind it.
      cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
    }
    // Commands are queued in order, so the service stops only after the last one is done.
    executor.execute(() -> {
      if (!cancel) {
        download(intent);
      }
      // Android ignores stopSelf with an older id once later start ids exist.
      stopSelf(startId);
    });
    // The service is not restarted after its process is killed, so queued commands are lost with
    // it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Queued commands still run, but no new ones are accepted.
    executor.shutdown();
  }

  /**
   * Every state broadcast carries the source uri, so a receiver can tell which download it belongs
   * to.
   */
  private Intent broadcast(String action, String uri) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    intent.putExtra(EXTRA_FROM_URI, uri);
    return intent;
  }

  private void download(Intent intent) {
    String uri = intent.getStringExtra(EXTRA_FROM_URI);
    String path = intent.getStringExtra(EXTRA_TO_PATH);
    // Autoplay is only passed through to the final DOWNLOADED or CANCELLED broadcast.
    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    File file = new File(path);

    // An existing file is kept unless the OVERWRITE extra is true. In that case ERROR is sent
    // without a DOWNLOADING broadcast first.
    if (file.exists()
      && !intent.getBooleanExtra("com.selnoria.ML.ringtone.aja.extra.OVERWRITE", false)) {
      sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.ERROR", uri)
        .putExtra(EXTRA_ERROR_MESSAGE, "File already exists: " + path));
      return;
    }

    cancelUri = null;
    sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADING", uri)
      .putExtra(EXTRA_TO_PATH, path));

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      // Connect and read timeouts are 30 seconds each; a timeout throws IOException and ends in
      // ERROR.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setRequestProperty("Accept",
        intent.getStringExtra("com.selnoria.ML.ringtone.aja.extra.ACCEPT_HEADER"));
      // Any status other than 200, such as 206 or 404, becomes an IOException and takes the error
      // path below.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      // The MIME type is the Content-Type without its parameters.
      String type = connection.getContentType();
      // The command must carry the UNACCEPTABLE_MIME_TYPES list whenever the server sends a
      // Content-Type; a null type skips the check. For example, "Audio/MPEG; charset=binary" is
      // looked up as "audio/mpeg".
      if (type != null && intent.getStringArrayListExtra(
          "com.selnoria.ML.ringtone.aja.extra.UNACCEPTABLE_MIME_TYPES")
        .contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type: " + type);
      }

      boolean cancelled = false;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        // The copy runs in 8 KB chunks. A cancel takes effect at the next chunk read, and that
        // chunk is not written.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // The match is by uri, so a cancel for another download leaves this one running.
          // cancelUri stays set until the next download starts.
          if (uri.equals(cancelUri)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, count);
        }
      }
      if (cancelled) {
        // The partial file is removed only after the try-with-resources has closed both streams.
        file.delete();
      }
      // Both outcomes carry the path and autoplay flag, and CANCELLED is sent after the file is
      // already gone.
      sendBroadcast(broadcast(cancelled
          ? "com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.CANCELLED"
          : "com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.DOWNLOADED", uri)
        .putExtra(EXTRA_TO_PATH, path)
        .putExtra(EXTRA_AUTOPLAY, autoplay));
    } catch (IOException e) {
      // Any failure deletes the target, including a refused status or type that arrives before
      // anything is written. With OVERWRITE set, that also removes the older file.
      file.delete();
      sendBroadcast(broadcast("com.selnoria.ML.ringtone.aja.FileDownloader.broadcast.ERROR", uri)
        .putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}

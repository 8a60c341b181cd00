/*
 * Handles each ringtone request in turn on the IntentService worker thread. It picks the shared
 * folder for the requested kind, then record finds or creates a media store row for the file. The
 * sound is streamed into that row from an asset or a URL, and the row then becomes the default
 * sound. Any IOException or RuntimeException deletes a row this request inserted and broadcasts
 * ERROR. The inserted field is shared between onHandleIntent and record and is reset at the start
 * of each request.
 */
package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a sound into the shared folder for its kind, records it in the media store and makes it
 * the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    /** The media store row that the request being handled inserted, removed again when a later step fails. */
    private Uri inserted;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is treated as a ringtone, and so is any value other than
        // TYPE_NOTIFICATION or TYPE_ALARM.
        int type = intent.getIntExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Cleared so that a failure in this request never deletes a row inserted by an earlier
        // one; a reused row leaves it null.
        inserted = null;
        try {
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last path segment, for example "sounds/bell.mp3" gives
            // "bell.mp3"; a null item throws a NullPointerException, caught below.
            Uri uri = record(dir, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            // An asset is read from the playlist folder, anything else from its URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                // Copies in 8 KB chunks until read returns -1; mode "wt" truncates a reused row's
                // old content, and both streams are closed before the default is set.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Reached only after the whole sound is written, so the default is never pointed at a
            // partly copied file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET")
                    .addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            // Only a row inserted by this request is removed; an existing row that was updated and
            // reused is kept.
            if (inserted != null)
                getContentResolver().delete(inserted, null, null);
            // The message is the exception's toString, which gives its class name followed by its
            // message.
            sendBroadcast(new Intent("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /**
     * Records the file with the given name in the given shared folder in the media store, as a
     * sound of the given kind, and returns its row, which the sound is written to. A row that
     * already has the file is updated and reused. From Android 10 the media store places the file
     * from its folder and name; before, the row names the file's path.
     */
    private Uri record(String dir, String name, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        // guessContentTypeFromName works from the extension alone and returns null for an
        // extension it does not know.
        values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag for the requested kind is set to true; on an update, the other kind flags
        // keep their stored values.
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_RINGTONE, true);
        String where;
        String[] args;
        // From Android 10 the row is matched on RELATIVE_PATH, which has a trailing slash, and on
        // DISPLAY_NAME, for example "Ringtones/" and "bell.mp3".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, dir + "/");
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            where = MediaStore.Audio.Media.RELATIVE_PATH + "=? AND " + MediaStore.Audio.Media.DISPLAY_NAME + "=?";
            args = new String[]{dir + "/", name};
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(dir);
            // Creates the public folder when needed so that the path below can hold the file.
            folder.mkdirs();
            String path = new File(folder, name).getAbsolutePath();
            // Before Android 10 the absolute path goes in the DATA column and is also the key used
            // to look the row up.
            values.put(MediaStore.Audio.Media.DATA, path);
            where = MediaStore.Audio.Media.DATA + "=?";
            args = new String[]{path};
        }

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looking up an existing row for the same file lets repeated requests reuse one row
        // instead of adding duplicates.
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.Audio.Media._ID}, where, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                // A reused row is returned without being set in inserted, so a later failure
                // leaves it in place.
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        // Stored in inserted before the null check, so onHandleIntent can delete the row if the
        // copy fails.
        Uri uri = inserted = resolver.insert(table, values);
        // A null uri would make the default sound silent.
        if (uri == null)
            throw new IOException("The media store did not record " + name);
        return uri;
    }
}

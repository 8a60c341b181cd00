package com.selnoria.ML.ringtone.aja;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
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

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is read from the playlist folder, anything else from its URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, record(file, item.title, type));
            sendBroadcast(new Intent("com.selnoria.ML.ringtone.aja.SetRingtoneService.RINGTONE_SET")
                    .addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(new Intent("com.selnoria.ML.ringtone.aja.SetRingtoneService.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.selnoria.ML.ringtone.aja.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /**
     * Records the file in the media store as a sound of the given kind. A row that already has
     * the file's path is updated and reused.
     */
    private Uri record(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_RINGTONE, true);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        Uri uri = resolver.insert(table, values);
        // A null uri would make the default sound silent.
        if (uri == null)
            throw new IOException("The media store did not record " + path);
        return uri;
    }
}

package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of its sound type, registers it with the media store as
 * that kind of sound and makes it the default for the type. The source is the asset at
 * folder/uri, else the cached file, else the remote file. Answers with RINGTONE_SET, or with ERROR
 * when nothing was set.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivorio.dev842139.app994095.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.mivorio.dev842139.app994095.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev842139.app994095.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ERROR;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Each sound type has its own shared folder and media store flag.
        String folder;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                folder = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        try {
            // The source is opened before anything is written, so an unreadable one sets nothing.
            InputStream in = openSource(item, intent.getStringExtra(AUDIO_FOLDER));
            File file;
            try {
                file = copy(in, folder, Uri.parse(item.uri).getLastPathSegment());
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(column, true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, as in the pages' asset lookup.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A finished download in the pages' shared cache is copied rather than fetched again.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.getItem(item.uri).playable && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static File copy(InputStream in, String folder, String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return file;
    }
}

/*
 * Runs SetRingtoneService as an IntentService under Robolectric, with a content provider
 * registered for the media store authority and a local broadcast receiver that records each reply
 * action. Each test sends an AudioItem, the asset folder and a RingtoneManager type through
 * setSound. It then checks four results: the sound was copied into the matching public folder, one
 * row was inserted with that path and the type's flag, the system default for that type points at
 * the new row, and RINGTONE_SET or ERROR was broadcast. One case registers a cache map so that a
 * remote track is copied from cached bytes.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and reply action the tests use is built from this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app994095.SetRingtoneService.";
    /**
     * An asset track whose file lies under src/main/assets/Audio551743, compared byte for byte
     * with the copy.
     */
    private static final AudioItem CHIME = new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET);

    /** Stands for the media store: keeps the last row inserted. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; setUp resets it to null so a
         * test can prove that nothing was inserted.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Always answers row id 1, so the tests expect EXTERNAL_CONTENT_URI with id 1 as the
            // new default.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    /**
     * Reply actions in the order received; it lives through a whole test, so the i-th call's reply
     * is at index i.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MediaProvider.inserted = null;
        // Registering under MediaStore.AUTHORITY routes the service's media store inserts to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if all its categories are in the filter, so replies carrying the
        // default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras the audio pages send. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio551743");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the test thread; idling the main looper then delivers the
        // local broadcasts, which are posted there.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        setSound(CHIME, RingtoneManager.TYPE_RINGTONE);

        // The copy keeps the asset's file name and lands in the public Ringtones folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio551743/chime.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone setting now points at the row the provider returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(PREFIX + "RINGTONE_SET", replies.get(0));
    }

    @Test
    public void notificationAndAlarmGoToTheirOwnFolderAndFlag() {
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Each pass overwrites inserted, so the checks read the row from that pass's call.
        for (int i = 0; i < types.length; i++) {
            setSound(CHIME, types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "chime.wav");
            assertTrue(copy.exists());
            assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(MediaProvider.inserted.getAsBoolean(columns[i]));
            // Only the type's own flag is set; IS_RINGTONE is absent, so getAsBoolean gives null.
            assertNull(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertEquals(PREFIX + "RINGTONE_SET", replies.get(i));
        }
    }

    @Test
    public void unreadableSourceReportsErrorAndKeepsTheDefault() {
        // A preset default lets the test show that a failed copy leaves it unchanged.
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");

        setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals("content://media/internal/audio/media/7",
                Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        // The failure comes before any media store insert.
        assertNull(MediaProvider.inserted);
        assertEquals(PREFIX + "ERROR", replies.get(0));
    }

    @Test
    public void cachedTrackIsCopiedFromTheCacheNotTheWeb() throws Exception {
        String url = "http://127.0.0.1:1/song.mp3";
        // Maps the URL to a generated file name, marks it playable and writes known bytes at that
        // path, so a copy holding the same bytes shows the cache was read.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setFileName(url, cache.generateFileName(url));
        cache.setPlayable(url, true);
        new File(cache.getCacheDir()).mkdirs();
        Files.write(new File(cache.getFilePath(url)).toPath(), "cached".getBytes("UTF-8"));
        // The map is registered under a global name; resetting it to null in finally keeps later
        // tests from inheriting it.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            setSound(new AudioItem(url, "Song", null, AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_RINGTONE);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }

        // The copy is named after the last segment of the URL's path.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song.mp3");
        assertArrayEquals("cached".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));
        assertEquals(PREFIX + "RINGTONE_SET", replies.get(0));
    }
}

/*
 * Checks two rules. The first is AudioCacheMap's least-recently-used eviction, which deletes an
 * evicted entry's file and reports the deletion through a callback. The second is the set of
 * failure broadcasts sent by the AudioCacheLoader and AudioCacheSaver services when they are run
 * directly. The broadcasts are collected through LocalBroadcastManager.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the cache jobs rest on: the map's capacity bound and the cache file services' failures. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app994095.";

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records key, path and success for each file the map deletes.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File dir = new File(cache.getCacheDir());
        dir.mkdirs();
        cache.setFileName("a", "a.mp3");
        // An empty file gives entry a something for eviction to delete.
        new FileOutputStream(new File(dir, "a.mp3")).close();
        cache.setStatus("b", CacheItem.CacheState.QUEUED);
        // Reading a's status counts as a use, so b becomes the least recently used entry.
        cache.getStatus("a");

        // Third key over capacity 2: b is evicted, leaving a and c.
        cache.setStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(cache.isAvailable("b"));
        // b had no file, so nothing was deleted or reported.
        assertTrue(deleted.isEmpty());

        // a is now the oldest of a and c, so d evicts it along with its file.
        cache.setStatus("d", CacheItem.CacheState.QUEUED);
        assertFalse(cache.isAvailable("a"));
        assertFalse(new File(dir, "a.mp3").exists());
        // The callback gets the absolute path and true for a successful delete.
        assertEquals("a " + new File(dir, "a.mp3").getAbsolutePath() + " true", deleted.get(0));
        assertTrue(cache.isAvailable("c") && cache.isAvailable("d"));
    }

    @Test
    public void cacheFileServicesReportWhatTheyCouldNotDo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            // A JSON document cut off mid-object, so parsing it fails.
            out.write("{\"items\":[{\"key\":".getBytes("UTF-8"));
        }

        // broken.dat is handled first and missing.dat second, which fixes the order of replies 0
        // and 1.
        for (String name : new String[] {"broken.dat", "missing.dat"}) {
            Intent load = new Intent(app, AudioCacheLoader.class);
            load.putExtra(PREFIX + "extra.FILENAME", name);
            load.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
            // onHandleIntent runs synchronously on the test thread instead of on the IntentService
            // worker.
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        }
        Intent save = new Intent(app, AudioCacheSaver.class);
        // No map is registered under this name, so the saver has nothing to write.
        save.putExtra(PREFIX + "extra.FILENAME", "unregistered.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // LocalBroadcastManager delivers on the main looper, so the replies arrive only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        // Three replies only: neither load produced a LOADED broadcast.
        assertEquals(3, replies.size());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.ERROR", replies.get(0).getAction());
        // A failed parse registers no map under the file's name.
        assertNull(AudioCacheService.getCacheMap("broken.dat"));
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", replies.get(1).getAction());
        assertEquals("missing.dat", replies.get(1).getStringExtra(PREFIX + "extra.FILENAME"));
        // The FILE_NOT_FOUND reply echoes the request's filename and merge flag.
        assertTrue(replies.get(1).getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        assertEquals(PREFIX + "AudioCacheSaver.broadcast.ERROR", replies.get(2).getAction());
        assertFalse(app.getFileStreamPath("unregistered.dat").exists());
    }
}

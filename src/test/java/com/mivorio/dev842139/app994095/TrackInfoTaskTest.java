/*
 * Checks AssetInfoTask and CacheTask, AsyncTasks that read title, artist, album and year tags and
 * pass a TrackInfo to an InfoCallback. Robolectric's ShadowMediaMetadataRetriever returns tags
 * registered per data source, so each test registers them for the exact source the task will open:
 * a file descriptor with offset and length, a path, or a URL with headers. finish waits for the
 * background work, then runs the main looper so the callback fires, and the shared result field
 * holds what it received, or null when there were no tags or the source threw.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private TrackInfo result;
    /**
     * Records that the callback ran at all, which a null result alone cannot show.
     */
    private boolean answered;

    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            result = trackInfo;
            answered = true;
        }
    };

    private static void addTags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends; idling the main looper then runs the result
        // step that calls the callback.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
    }

    private void assertTags(String title, String artist, String album, String year) {
        assertEquals(title, result.title);
        assertEquals(artist, result.artist);
        assertEquals(album, result.album);
        assertEquals(year, result.year);
    }

    @Test
    public void assetTrackGivesItsTags() throws Exception {
        // An asset is a stretch of the app's package file, as getAssets().openFd gives it.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "base.apk");
        FileOutputStream out = new FileOutputStream(apk);
        // 300 zero bytes stand in for the package file; the descriptor covers offset 100, length
        // 200.
        out.write(new byte[300]);
        out.close();
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 100, 200);
        // The tags are keyed on the same descriptor, offset and length, so they are found only if
        // the task passes the asset's start offset and length.
        addTags(DataSource.toDataSource(descriptor.getFileDescriptor(), 100, 200),
                "Song", "Band", "Record", "1999");

        finish(new AssetInfoTask(callback).execute(descriptor));

        assertTags("Song", "Band", "Record", "1999");
    }

    @Test
    public void cachedAndRemoteTracksGiveTheirTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getCacheDir(), "track.mp3").getPath();
        addTags(DataSource.toDataSource(path), "Cached", "Band", "Record", "2001");
        finish(new CacheTask(callback).execute(path));
        assertTags("Cached", "Band", "Record", "2001");

        String url = "http://127.0.0.1/track.mp3";
        // A URL source with an empty header map is the key for the remote case; album and year are
        // not registered and come back null.
        addTags(DataSource.toDataSource(url, new HashMap<String, String>()), "Remote", "Band", null, null);
        finish(new CacheTask(callback).execute(url));
        assertTags("Remote", "Band", null, null);
    }

    @Test
    public void trackWithoutTagsOrUnreadableGivesNull() throws Exception {
        String untagged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "untagged.mp3").getPath();
        // No tags are registered for this path, so the callback still runs but receives null.
        finish(new CacheTask(callback).execute(untagged));
        assertNull(result);

        String broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp3").getPath();
        addTags(DataSource.toDataSource(broken), "Song", null, null, null);
        // The source throws when opened, so the task reports null even though a title was
        // registered.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // Reset so finish proves that the second callback ran too.
        answered = false;
        finish(new CacheTask(callback).execute(broken));
        assertNull(result);
    }
}

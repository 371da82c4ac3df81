/*
 * Lays out a PlaylistAdapter in a RecyclerView over a five-track playlist and reads the group ids
 * of the context menu each row builds. The adapter's menu callback adds one item in group 6, so 6
 * leads every row. The remaining groups depend on each track's type, its cache entry, and whether
 * it is the current, playing track.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A row's long press: the page's entries, then the offline and playback groups that fit the track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @After
    public void unregisterCache() {
        // The cache map registered by the test is dropped so later tests do not see it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void rowMenuOffersWhatTheTrackCacheAndPlaybackAllow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio551743/playlist_0", "t").addTracks(
                new String[] {"a.mp3", "http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3", "http://h/live"},
                new String[] {"A", "B", "C", "D", "E"}, new String[] {"", "", "", "", ""},
                new String[] {"asset", "remote_file", "remote_file", "remote_file", "live_stream"}).build();
        // Row 4, the live stream, is made the current track and marked Playing.
        playlist.setCurrentIndex(4);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Row 2's entry is downloading, and row 3's has a file name, the playable flag and
        // progress 5000. Row 1's keeps only a name, and row 0 is an asset with no entry.
        cache.setStatus("http://h/2.mp3", CacheItem.CacheState.DOWNLOADING);
        cache.setFileName("http://h/3.mp3", "3.mp3");
        cache.setPlayable("http://h/3.mp3", true);
        cache.setProgress("http://h/3.mp3", 5000);
        // 1.mp3 was deleted, or its download failed or was cancelled: the entry keeps the name.
        cache.setFileName("http://h/1.mp3", "1.mp3");
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Only row 3's file is created, empty, so it exists on disk while 1.mp3 does not.
        new File(cache.getCacheDir()).mkdirs();
        new FileOutputStream(cache.getFilePath("http://h/3.mp3")).close();

        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new PlaylistAdapter(app, position -> { },
                (menu, position) -> menu.add(6, position, 0, "info"), playlist, R.layout.audio_list_row_audio551743));
        // The 2000 pixel height leaves room for all five rows, so getChildAt(row) finds a laid-out
        // view for every position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);

        assertEquals("6 14", groups(recycler, 0));
        assertEquals("6 12 11 15", groups(recycler, 1));
        assertEquals("6 13 15", groups(recycler, 2));
        assertEquals("6 19 14 18", groups(recycler, 3));
        assertEquals("6 16 17", groups(recycler, 4));
    }

    /**
     * Builds the menu a long press on the row would show and checks that every item carries the
     * row position as its item id. It returns the group ids in menu order, separated by spaces.
     */
    private static String groups(RecyclerView recycler, int row) {
        ContextMenu menu = new ContextMenuBuilder(recycler.getContext());
        recycler.getChildAt(row).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(row, menu.getItem(i).getItemId());
            groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}

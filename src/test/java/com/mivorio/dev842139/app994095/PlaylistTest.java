/*
 * Checks Playlist under Robolectric in four areas: building from parallel file, title, description
 * and type arrays, moving the current-track cursor under each repeat and shuffle mode, comparing
 * lists by id, by object and by item order, and saving and reloading a list through
 * PlaylistLoader. The fourTracks helper gives each test its own four-item list whose third item is
 * remote, so no test shares cursor or mode state with another. isExpandable is checked against the
 * real resource arrays and against a wrapper context whose resources return fixed arrays.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Application context from Robolectric, used for assets, resource arrays and the app's private
     * files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Four tracks built as a page builds its fixed list, plus one remote file. */
    private Playlist fourTracks() {
        // The id's part before the slash becomes the playlist folder, which the loader test reads
        // back as Audio551743.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio551743/playlist_0", "Four");
        // Index i of each of the four arrays describes track i; the type string remote_file maps
        // to AudioItem.TrackType.REMOTE_FILE, as the loader test asserts.
        builder.addTracks(new String[] {"a.wav", "b.wav", "http://127.0.0.1/c.mp3", "d.wav"},
                new String[] {"A", "B", "C", "D"}, new String[] {"", "", "", ""},
                new String[] {"asset", "asset", "remote_file", "asset"});
        return builder.build();
    }

    @Test
    public void buildsFromThePageArraysWithTheAssetFolderFromTheId() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The name is assigned straight to the builder field and serves as the id whose prefix
        // gives the folder asserted below.
        builder.name = "Audio551743/playlist_0";
        Playlist playlist = builder.fromResources(context, R.array.Audio551743_track_files, R.array.Audio551743_track_titles,
                R.array.Audio551743_track_descriptions, R.array.Audio551743_track_types).build();

        // The page's arrays hold three tracks: an asset, a cacheable track with a shareable URI,
        // and a live stream; a fresh list has no current track, so the index is -1.
        assertEquals(3, playlist.size());
        assertEquals("Audio551743", playlist.folder);
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
        // Opening folder + "/" + uri through the asset manager throws if the file is absent, which
        // fails the test.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).hasShareableUri());
        assertTrue(playlist.getItem(2).trackType.isLiveStream() && !playlist.getItem(2).isCacheable());
        // Both lookups map an item back to its position, so a URI or item taken from index i
        // yields i.
        assertEquals(1, playlist.indexOfUri(playlist.getUri(1)));
        assertEquals(2, playlist.indexOf(playlist.getItem(2)));
    }

    @Test
    public void cursorFollowsTheRepeatMode() {
        Playlist playlist = fourTracks();
        // Without a current track, next and previous both start at the first.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Without repeat, previous at the first track stays there instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(3);
        // Under the default repeat mode, completing the last track returns false and leaves the
        // cursor on it.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completing track 3 moves to 0, and previous from 0 goes back
        // to 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK plays an ended track again, but a manual move goes on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        // At the last track a manual advance under ONE_TRACK returns false and does not wrap, so
        // the index stays 3.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentIndex(3));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndSequentialUndoesIt() {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle is called after the mode and current index are set; the test expects the current
        // track, 2, to lead the new order.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // advance returns false once the shuffled order is used up; four distinct indexes in the
        // set prove every track was reached.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // Back from the last of the order to the current track, which came first.
        for (int i = 0; i < 3; i++) {
            playlist.previous();
        }
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back under SEQUENTIAL, advance follows list order from the current track: 2 goes to 3.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void comparesListsByIdObjectAndOrder() {
        Playlist one = fourTracks();
        Playlist other = fourTracks();
        // Two separate builds with the same id match, but equalsPlaylist holds only for the same
        // object.
        assertTrue(one.matchesPlaylist(other));
        assertFalse(one.equalsPlaylist(other));
        assertTrue(one.equalsPlaylist(one));
        // sharesOrderWith compares the items in order, so two builds from the same arrays share
        // order.
        assertTrue(one.sharesOrderWith(other));
        other.id = "Audio551898/playlist_1";
        assertFalse(one.matchesPlaylist(other));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio551743/playlist_0", "Four");
        builder.addTracks(new String[] {"d.wav"}, new String[] {"D"}, new String[] {""}, new String[] {"asset"});
        // A one-track list with the same id does not share order with the four-track one.
        assertFalse(one.sharesOrderWith(builder.build()));
        // areSame counts two nulls as the same, while a real item and AudioItem.empty() differ.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(one.getItem(0), AudioItem.empty()));
    }

    @Test
    public void loaderReadsBackTheWholePlaylistWithItsSaveTime() throws Exception {
        Playlist playlist = fourTracks();
        // Gives the remote item an artist the builder arrays don't set, before the list is saved.
        playlist.getItem(2).artist = "Band";
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Time taken before the save bounds the stored timestamp from below; the check after open
        // bounds it from above.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // After open the loader is pending and not failed, with its timestamp already set; read
        // then builds the playlist.
        loader.open(context, "list.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.isPending());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.read(context);

        assertEquals("Audio551743/playlist_0", read.id);
        assertEquals("Four", read.title);
        assertEquals("Audio551743", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        // The current index survives the round trip even though the list was shuffled, as do both
        // modes.
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.sharesOrderWith(playlist));
        assertTrue(read.getItem(2).isSameAs(playlist.getItem(2)));
        assertEquals(AudioItem.TrackType.REMOTE_FILE, read.getItem(2).trackType);
    }

    @Test
    public void fileWithoutAPlaylistFailsToOpen() throws Exception {
        // Writes text that is not JSON under the name open is then given.
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "bad.json");
        assertTrue(loader.hasFailed());
        // A failed open leaves the loader neither pending nor running.
        assertFalse(loader.isPending() || loader.isRunning());
    }

    @Test
    public void onlyAListWithATrackOnTheWebIsExpandable() {
        // The page's arrays include tracks that are not assets, so the list is expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio551743_track_types, R.array.Audio551743_track_files));

        final Resources base = context.getResources();
        // Only getResources is replaced, so isExpandable reads its arrays from a Resources
        // subclass built on the real assets, display metrics and configuration.
        Context assetsOnly = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Id 1 returns the types array and any other id the files array; both
                        // tracks are assets.
                        return id == 1 ? new String[] {"asset", "asset"} : new String[] {"a.wav", "b.wav"};
                    }
                };
            }
        };
        // With only asset tracks, isExpandable is false.
        assertFalse(Playlist.isExpandable(assetsOnly, 1, 2));
    }
}

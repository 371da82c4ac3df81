/*
 * Drives AudioService as its pages do: a START intent, the binder, then PLAY, NEXT, PREVIOUS,
 * PAUSE and STOP intents, all run under Robolectric with a shadow media player. A local broadcast
 * receiver turns each state, now-playing text and error broadcast into one string in events, so a
 * test can assert the order of what the service reported. The media info provider records every
 * source in sources and gives it a 1000 ms duration. Tests can therefore run tracks to completion
 * and check whether a file or a URL was played. Each command is followed by idling the main
 * looper, which delivers posted callbacks and broadcasts before any assertion.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.mivorio.dev842139.app994095.";
    private static final String WEB = "http://127.0.0.1/track.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcasts carrying it still match, since a filter
        // only matches an intent whose every category it lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(PACKAGE + "extra.STATE");
                String text = intent.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE");
                // A broadcast with a state extra records the state name. Otherwise a now-playing
                // text becomes "text:" plus the text, as in "text:Chime", and anything else is
                // taken as an error, recorded as "error:" plus its message.
                events.add(state != null ? state : text != null ? "text:" + text : "error:" + error);
            }
        }, filter);
        // Each data source the player is given is recorded and gets a 1000 ms duration with zero
        // preparation delay, so advancing the main looper clock by 1000 ms finishes one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // As the pages bind: START with PLAYER_TYPE 0, and the service out of the LocalBinder.
        Intent start = new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binding returns a LocalBinder, and the instance the tests use comes out of its
        // serviceReference field, as the pages get it.
        service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceReference.get();
        // Every test starts with the two-track playlist from build, with the asset first and the
        // web URL second.
        playlist = build("Audio551743/playlist_0");
    }

    @After
    public void destroy() {
        controller.destroy();
        // A cache map registered by a test is dropped so it does not reach the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * Builds a two-track playlist under the given id: index 0 is the asset "chime.wav" titled
     * Chime, and index 1 is the web URL, a remote file titled Web.
     */
    private static Playlist build(String id) {
        return new Playlist.PlaylistBuilder(id, "Tracks").addTracks(new String[] {"chime.wav", WEB},
                new String[] {"Chime", "Web"}, new String[] {"", ""}, new String[] {"asset", "remote_file"}).build();
    }

    /** As a page's row tap: hand the playlist over, then PLAY with the row. */
    private void play(int index) {
        service.setPlaylist(playlist);
        // errorCount and the pending-start flag are reset so that every PLAY starts from no
        // counted failures and no pending start.
        service.errorCount = 0;
        service.setPendingStart(false);
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        // The row travels in the TRACK_INDEX extra; -1 is passed where the paused current row is
        // to be resumed.
        intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index);
        send(intent);
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void send(Intent intent) {
        // Delivers the intent to onStartCommand with flags 0 and start id 1. It then idles the
        // main looper so work the service posts, including local broadcasts, runs before the
        // caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetTrackOfThePlaylistFolder() {
        play(0);

        // The now-playing text is broadcast before any state change, and Preparing is reported as
        // its own state before Playing.
        assertEquals("[text:Chime, Preparing, Playing]", events.toString());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Chime", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // Playback runs in the foreground under the audio playback notification id.
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void pauseResumesTheSameTrackAndStopClearsIt() {
        play(0);
        events.clear();
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // PLAY of the paused current row resumes it, without preparing it again.
        play(-1);
        send(service.getStopAction());

        // Pause gives Paused and the resume gives Playing with no new Preparing. Stop first clears
        // the now-playing text, seen as "text:" with nothing after it, and then reports Stopped.
        assertEquals("[Paused, Playing, text:, Stopped]", events.toString());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stop the service holds no item and reports position -1, while the playlist still
        // keeps index 0 as its current row.
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveTheSamePlaylistUnderItsRepeatMode() {
        play(0);
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue("a web file that is not saved is streamed", service.isStreaming());
        // Past the last track only ALL_TRACKS goes round.
        send(service.getNextAction());
        // With the default repeat mode, NEXT on the last track leaves the index at 1.
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, PREVIOUS from index 0 also wraps round, to the last index, 1.
        send(service.getPreviousAction());
        assertEquals(1, playlist.getCurrentIndex());

        assertSame(playlist, service.getPlaylist());
        assertEquals("Web", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionPlaysTheNextTrackThenStopsAfterTheLast() {
        play(0);
        // Advancing the clock by the 1000 ms duration completes Chime, and the completion starts
        // the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The second 1000 ms completes the last track; with no repeat the service stops and the
        // playlist keeps index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void playsASavedPlayableFileAndStreamsWithoutIt() throws IOException {
        // A cache entry with a file name and the playable flag for the web URL, registered under
        // audio_cache.dat, together with an empty file at its path, makes the web track count as
        // saved.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(WEB, "track.mp3");
        cache.setPlayable(WEB, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        File file = new File(cache.getFilePath(WEB));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        play(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // sources.get(0) is the first data source the player was given, here the local file path
        // rather than the URL.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), sources.get(0));

        // Once the file is gone the second PLAY streams the URL instead, which shows up as the
        // second recorded source.
        assertTrue(file.delete());
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(WEB), sources.get(1));
    }

    @Test
    public void failedTracksAreSkippedUntilAllFailed() {
        // Every data source set to the web URL throws, so both tracks of this playlist, which
        // share that URL, fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("unreachable"));
        playlist = new Playlist.PlaylistBuilder("Audio551743/playlist_0", "Web").addTracks(new String[] {WEB, WEB},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote_file", "remote_file"}).build();

        play(0);

        // Each failure broadcasts "Unable to play" with the track title and moves on to the next
        // track. After the second failure every track has failed, so the service clears the text
        // and stops, with errorCount equal to the two tracks.
        assertEquals("[error:Unable to play One, error:Unable to play Two, text:, Stopped]", events.toString());
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistFiresItsLoadIntentAndPlaysOnceLoaded() throws Exception {
        // The playlist is saved to the file the load intent names, so the manager can load it
        // later.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio551743_playlist.json");
        // The service holds a playlist with a different id, so a PLAY for playlist.id cannot be
        // served from it.
        service.setPlaylist(build("Audio551898/playlist_0"));
        Intent intent = new Intent(PACKAGE + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PACKAGE + "extra.TRACK_INDEX", 1);
        intent.putExtra(PACKAGE + "extra.PLAYLIST_ID", playlist.id);
        Intent load = Audio551743_PlaylistManager.createLoadIntent(context, "Audio551743_playlist.json");
        // The load intent rides along as an immutable PendingIntent. The service sends it, which
        // Robolectric records as a started service, and stays stopped in the meantime.
        intent.putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(intent);
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        assertTrue(service.isStopped());

        // The manager loads on its worker thread and hands the playlist over from there.
        IntentService manager = Robolectric.buildService(Audio551743_PlaylistManager.class).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(manager, fired);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        worker.join();
        // Idling the main looper after the join delivers the playlist the worker handed over, and
        // row 1 of it then plays.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Web", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterTheHeldPlaylistWasExpandedLoadsItAgain() {
        service.setPlaylist(playlist);
        // A playlist with the same id is reported as expanded, so the playlist the service holds
        // is no longer the current one.
        AudioService.onPlaylistExpanded(build(playlist.id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(PACKAGE + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PACKAGE + "extra.TRACK_INDEX", 0);
        intent.putExtra(PACKAGE + "extra.PLAYLIST_ID", playlist.id);
        // The PLAY carries no load intent, so nothing plays: the service stays stopped and the old
        // playlist is never given a current row.
        send(intent);

        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }
}

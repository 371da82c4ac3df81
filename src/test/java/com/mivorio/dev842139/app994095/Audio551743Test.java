/*
 * Tests the first audio page through the fixture it inherits: the built page, its list, the
 * AudioService and AudioCacheService controllers, and helpers for rows, texts and context menu
 * choices. A row click or a control does not call the service itself; it starts an intent, which
 * the test hands to the service controller, and then it idles the main looper so the page catches
 * up with the new playback state. Menu entries are checked by the group numbers that
 * PlaylistAdapter adds, written in the order they were added.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio551743Test extends AudioPageTest<Audio551743> {
    /**
     * Row 0 is the asset track, which is not cacheable.
     */
    private static final int CHIME = 0;

    public Audio551743Test() {
        super(Audio551743.class, Audio551743_PlaylistManager.class);
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() throws Exception {
        assertEquals("Audio 1", page.getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", text(row(CHIME), R.id.row_title));
        assertEquals("A sample recording on the web", text(row(1), R.id.row_description));
        assertEquals("Groove Salad", text(row(2), R.id.row_title));
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
        // The page must hold the very cache service instance the test created.
        assertSame(cacheService.get(), boundCacheService());
    }

    @Test
    public void tappingTheAssetRowPlaysItThroughTheBoundService() {
        row(CHIME).performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PACKAGE + "audio.action.PLAY", play.getAction());
        assertEquals(CHIME, play.getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        service.withIntent(play).startCommand(0, 1);
        // Idling the main looper runs the posted callbacks that update the page's controls.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());
        assertEquals("Chime", service.get().getNowPlayingText());
        View controls = page.getWindow().getDecorView();
        assertEquals("Chime", text(controls, R.id.track_title));
        // TimeFormatter turns any duration from 1000 to 1999 ms into "0:01".
        assertEquals("0:01", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowMenuFollowsThePlayerThroughPauseRestartAndStop() {
        row(CHIME).performClick();
        runAudioService();
        // Chime is current and Playing, so it gets Pause 16, Stop 17 and Restart 18; row 1 is a
        // cacheable web track with no saved file, so it gets Save offline 12 and Play cached 11,
        // then Play now 15, which is the web group because it has no file.
        assertEquals("16 17 18", trackGroups(CHIME));
        assertEquals("12 11 15", trackGroups(1));

        service.get().seekTo(500);
        // Restart on the playing track rewinds it, so the position falls below the 500 ms it was
        // moved to.
        choose(CHIME, 18);
        assertTrue(service.get().getPosition() < 500);

        choose(CHIME, 16);
        runAudioService();
        assertEquals(AudioService.PlaybackState.Paused, service.get().getState());
        // Once paused it is not playing but still active: Play now uses file group 14 because it
        // is an asset, Stop stays, and Restart goes because nothing is playing and no position is
        // stored.
        assertEquals("14 17", trackGroups(CHIME));

        choose(CHIME, 17);
        runAudioService();
        assertEquals(AudioService.PlaybackState.Stopped, service.get().getState());
        // Once stopped it is no longer active, so only Play now is left.
        assertEquals("14", trackGroups(CHIME));
    }

    @Test
    public void rowTappedWhileAnotherIsPausedPlaysThatRow() {
        row(CHIME).performClick();
        runAudioService();
        page.findViewById(R.id.pause).performClick();
        runAudioService();

        // A tap on another row while one is paused must switch to that track, not resume the
        // paused one.
        row(1).performClick();
        runAudioService();

        assertEquals("Example", service.get().getNowPlayingText());
        assertEquals("Example", text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playControlAfterPauseResumesWhereItStopped() {
        row(CHIME).performClick();
        runAudioService();
        service.get().seekTo(500);
        page.findViewById(R.id.pause).performClick();
        runAudioService();

        page.findViewById(R.id.play).performClick();
        runAudioService();

        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());
        // Resuming keeps the position: it must be at least the 500 ms it was moved to before the
        // pause.
        assertTrue(service.get().getPosition() >= 500);
    }

    /**
     * Hands the next intent the app started for AudioService to the controller, then drains the
     * main looper; each player action needs one such call.
     */
    private void runAudioService() {
        service.withIntent(next(AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        choose(CHIME, 1);

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SetRingtoneService.class), intent.getComponent());
        AudioItem item = intent.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("chime.wav", item.uri);
        // SetRingtoneService puts this folder in front of the asset's uri, so the source it opens
        // is Audio551743/chime.wav.
        assertEquals("Audio551743", intent.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void trackInfoEntryShowsTheAssetTracksTags() throws Exception {
        // The chime's tags name its artist only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        // The transform gives every file descriptor the key "chime", under which the shadow
        // retriever serves only the artist tag.
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");

        choose(CHIME, 6);
        InfoTask<?, ?> task = page.trackInfoLoader;
        assertTrue(task instanceof AssetInfoTask);
        // get() waits for the task's background work; idling the looper then lets its result show
        // the dialog.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bell", text(info, R.id.artist_text));
        assertEquals("A short chime shipped with the app", text(info, R.id.description_text));
        // TrackInfo holds null for the missing album tag, and the dialog hides that row.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}

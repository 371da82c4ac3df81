package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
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
public class Audio551900Test extends AudioPageTest<Audio551900> {
    private static final int CHIME = 1;

    public Audio551900Test() {
        super(Audio551900.class, Audio551900_PlaylistManager.class);
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() throws Exception {
        assertEquals("Audio 6", page.getTitle().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Example", text(row(0), R.id.row_title));
        assertEquals("A sample recording on the web", text(row(0), R.id.row_description));
        assertEquals("Chime", text(row(CHIME), R.id.row_title));
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
        assertSame(cacheService.get(), boundCacheService());
    }

    @Test
    public void tappingTheAssetRowPlaysItThroughTheBoundService() {
        row(CHIME).performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PACKAGE + "audio.action.PLAY", play.getAction());
        assertEquals(CHIME, play.getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        service.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());
        assertEquals("Chime", service.get().getNowPlayingText());
        View controls = page.getWindow().getDecorView();
        assertEquals("Chime", text(controls, R.id.track_title));
        assertEquals("0:01", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.play).getVisibility());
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
        assertEquals("Audio551900", intent.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void trackInfoEntryShowsTheAssetTracksTitleTagThroughAudioInfoListener() throws Exception {
        // The chime's tags name its title and artist only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");

        choose(CHIME, 6);
        InfoTask<?, ?> task = page.trackInfoLoader;
        assertTrue(task instanceof AssetInfoTask);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Title", text(info, R.id.year_heading));
        assertEquals("Ding", text(info, R.id.year_text));
        assertEquals("Bell", text(info, R.id.artist_text));
        assertEquals("A short chime shipped with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertNull(page.gettingTrackItem);
        assertNull(page.trackInfoLoader);
    }
}

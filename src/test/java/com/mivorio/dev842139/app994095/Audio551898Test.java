package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio551898Test extends AudioPageTest<Audio551898> {
    private final List<Intent> otherServices = new ArrayList<Intent>();

    public Audio551898Test() {
        super(Audio551898.class, Audio551898_PlaylistManager.class);
    }

    /** LOAD finds no saved playlist, so the page has its manager EXPAND the arrays. */
    @Override
    protected void load() throws Exception {
        runStartedServices();
    }

    @Before
    public void tagTheChime() {
        // Every descriptor the app opens stands for the asset chime, which has an artist tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
    }

    /** Runs what the page started: its playlist manager and AudioService; keeps the others. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(Audio551898_PlaylistManager.class.getName())) {
                handle(intent);
            } else if (type.equals(AudioService.class.getName())) {
                service.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithItsTitleAndTheRowsOfItsArrays() throws Exception {
        assertEquals("Audio 2", page.getTitle().toString());
        assertEquals(2, list.getChildCount());
        assertEquals("Chime", text(list.getChildAt(0), R.id.row_title));
        assertEquals("A live stream of ambient drones", text(list.getChildAt(1), R.id.row_description));
        assertSame(cacheService.get(), boundCacheService());
    }

    @Test
    public void tappingTheAssetRowPlaysItThroughTheBoundService() throws Exception {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();

        AudioService service = this.service.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals("Chime", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    /** A page launched to play a track, which the user then stopped, does not play it again when rotated. */
    @Test
    public void rotationDoesNotReplayTheLaunchTrack() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio551898.class,
                new Intent(app, Audio551898.class).putExtra("AutoPlayTrack", 0)).setup();
        runStartedServices();
        assertEquals("Chime", service.get().getNowPlayingText());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        runStartedServices();

        controller.recreate();
        runStartedServices();
        assertTrue(service.get().isStopped());
    }

    @Test
    public void ringtoneEntryStartsSetRingtoneServiceWithTheTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertTrue(page.onContextItemSelected(menuItem(0, 1)));
        runStartedServices();

        Intent intent = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("chime.wav", item.uri);
        assertEquals("Audio551898", intent.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoEntryShowsTheAssetTrackTags() throws Exception {
        assertTrue(page.onContextItemSelected(menuItem(0, 6)));
        page.infoTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Bell Ringers", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A short chime shipped with the app",
                text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void rotatingDuringTheAssetLookupWhileThePlaylistLoadsEndsTheLookup() {
        assertTrue(page.onContextItemSelected(menuItem(0, 6)));
        rotateWithTheTrackInfoProgressShown();

        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

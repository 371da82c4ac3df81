package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio551898Test {
    private static final String PACKAGE = "com.mivorio.dev842139.app994095.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private ServiceController<AudioService> player;
    private Audio551898 page;
    private RecyclerView list;

    @Before
    public void openPage() throws Exception {
        // Every descriptor the app opens stands for the asset chime, which has an artist tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(start));
        page = Robolectric.buildActivity(Audio551898.class).setup().get();
        // LOAD finds no saved playlist, so the page has its manager EXPAND the arrays.
        runStartedServices();
        list = (RecyclerView) page.findViewById(R.id.recycler);
    }

    @After
    public void reset() {
        DataSource.reset();
    }

    /** Runs what the page started: its playlist manager and AudioService; keeps the others. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(Audio551898_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildService(Audio551898_PlaylistManager.class).create().get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            } else if (type.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** The context menu of a row, as its long press builds it: the entries by group. */
    private MenuItem menuItem(int position, int group) {
        final List<MenuItem> items = new ArrayList<MenuItem>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add")) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        items.add(item);
                        return item;
                    }
                    return method.getName().equals("setHeaderTitle") ? proxy : null;
                });
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) row).onCreateContextMenu(menu, row.itemView, null);
        for (MenuItem item : items) {
            if (item.getGroupId() == group) {
                return item;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void opensWithItsTitleAndTheRowsOfItsArrays() {
        assertEquals("Audio 2", page.getTitle().toString());
        assertEquals(2, list.getChildCount());
        assertEquals("Chime", text(list.getChildAt(0), R.id.row_title).getText().toString());
        assertEquals("A live stream of ambient drones", text(list.getChildAt(1), R.id.row_description).getText().toString());
    }

    @Test
    public void tappingTheAssetRowPlaysItThroughTheBoundService() throws Exception {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();

        AudioService service = player.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals("Chime", text(page.getWindow().getDecorView(), R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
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
        assertEquals("Chime", text(dialog.getWindow().getDecorView(), R.id.title_text).getText().toString());
        assertEquals("Bell Ringers", text(dialog.getWindow().getDecorView(), R.id.artist_text).getText().toString());
        assertEquals("A short chime shipped with the app",
                text(dialog.getWindow().getDecorView(), R.id.description_text).getText().toString());
    }
}

package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class Audio551910Test {
    private static final String PACKAGE = "com.mivorio.dev842139.app994095.";
    private static final int CHIME = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<Audio551910> controller;
    private Audio551910 page;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        controller = Robolectric.buildActivity(Audio551910.class).setup();
        page = controller.get();
        // A web track makes the playlist expandable: LOAD finds no saved file, so the page asks to EXPAND.
        assertEquals(PACKAGE + "Audio551910.PlaylistManager.action.LOAD", runManager().getAction());
        assertEquals(PACKAGE + "Audio551910.PlaylistManager.action.EXPAND", runManager().getAction());
        list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Leaving the page unregisters its receivers from the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** Runs the next intent the page started on its playlist manager, as its worker thread does. */
    private Intent runManager() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric also lists the intent the page binds AudioService with.
        while (!intent.getComponent().getClassName().equals(Audio551910_PlaylistManager.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        IntentService manager = Robolectric.buildService(Audio551910_PlaylistManager.class).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press builds it, with the entry of that group chosen. */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                page.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() {
        assertEquals("Audio 5", page.getTitle().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Chime", text(row(CHIME), R.id.row_title));
        assertEquals("Example", text(row(1), R.id.row_title));
        assertEquals("A sample recording on the web", text(row(1), R.id.row_description));
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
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
        assertEquals(View.VISIBLE, controls.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        choose(CHIME, 1);

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, SetRingtoneService.class), intent.getComponent());
        AudioItem item = intent.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("chime.wav", item.uri);
        assertEquals("Audio551910", intent.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void trackInfoEntryShowsTheAssetTracksInfo() throws Exception {
        choose(CHIME, 6);
        InfoTask<?, ?> task = page.pendingLoadTask;
        assertTrue(task instanceof AssetInfoTask);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime shipped with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The lookup is over, so a rotation now would not start it again.
        assertNull(page.pendingTrackItem);
    }
}

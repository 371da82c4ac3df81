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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class Audio551907Test {
    private static final String PACKAGE = "com.mivorio.dev842139.app994095.";
    private static final int CHIME = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private Audio551907 page;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        page = Robolectric.buildActivity(Audio551907.class).setup().get();
        // The page's LOAD finds no saved playlist, so it asks its manager to EXPAND the arrays.
        assertEquals(PACKAGE + "Audio551907.PlaylistManager.action.LOAD", runManager().getAction());
        assertEquals(PACKAGE + "Audio551907.PlaylistManager.action.EXPAND", runManager().getAction());
        list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The next intent the page sent to that service (a bind included). */
    private Intent next(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the next intent the page started on its playlist manager, as its worker thread does. */
    private Intent runManager() throws Exception {
        Intent intent = next(Audio551907_PlaylistManager.class);
        IntentService manager = Robolectric.buildService(Audio551907_PlaylistManager.class).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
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
        assertEquals("Audio 4", page.getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Lush", text(row(0), R.id.row_title));
        assertEquals("Chime", text(row(CHIME), R.id.row_title));
        assertEquals("A sample recording on the web", text(row(2), R.id.row_description));
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingTheAssetRowPlaysItThroughTheBoundService() {
        row(CHIME).performClick();

        Intent play = next(AudioService.class);
        if (play.getAction().endsWith(".START")) {
            play = next(AudioService.class);
        }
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        choose(CHIME, 1);

        Intent intent = next(SetRingtoneService.class);
        AudioItem item = intent.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("chime.wav", item.uri);
        assertEquals("Audio551907", intent.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void trackInfoEntryShowsTheAssetTracksInfo() throws Exception {
        choose(CHIME, 6);
        InfoTask<?, ?> task = page.infoTask;
        assertTrue(task instanceof AssetInfoTask);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A short chime shipped with the app", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}

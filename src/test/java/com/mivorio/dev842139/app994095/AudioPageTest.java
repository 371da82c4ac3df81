package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An audio page opened on a bound AudioService, with its playlist manager's intents run as the
 * manager's worker thread runs them and its list laid out.
 */
public abstract class AudioPageTest<P extends MivorioActivity> {
    protected static final String PACKAGE = "com.mivorio.dev842139.app994095.";

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<P> pageType;
    private final Class<? extends IntentService> managerType;
    protected ServiceController<AudioService> service;
    protected ServiceController<AudioCacheService> cacheService;
    protected ActivityController<P> controller;
    protected P page;
    protected RecyclerView list;

    protected AudioPageTest(Class<P> pageType, Class<? extends IntentService> managerType) {
        this.pageType = pageType;
        this.managerType = managerType;
    }

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(null));
        controller = Robolectric.buildActivity(pageType).setup();
        page = controller.get();
        load();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        layOut();
    }

    /** Lays the list out again, as the next frame does after a change to its adapter. */
    protected void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Web tracks: the page LOADs through its manager, finds no saved list and has it EXPAND the arrays. */
    protected void load() throws Exception {
        String action = PACKAGE + pageType.getSimpleName() + ".PlaylistManager.action.";
        assertEquals(action + "LOAD", runManager().getAction());
        assertEquals(action + "EXPAND", runManager().getAction());
    }

    /** Leaving the page unregisters its receivers from LocalBroadcastManager, which outlives the test. */
    @After
    public void close() throws Exception {
        controller.pause().stop().destroy();
        service.destroy();
        cacheService.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        managerType.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        DataSource.reset();
    }

    /** The next intent the page sent to that service (a bind included). */
    protected Intent next(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the next intent the page started on its playlist manager, as its worker thread does. */
    protected Intent runManager() throws Exception {
        Intent intent = next(managerType);
        handle(intent);
        return intent;
    }

    /** Has a new playlist manager handle that intent, as its worker thread does. */
    protected void handle(Intent intent) throws Exception {
        IntentService manager = Robolectric.buildService(managerType).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cache service the page holds, which it has once its cache connection is bound. */
    protected Object boundCacheService() throws Exception {
        Field field = pageType.getDeclaredField("audioCacheService");
        field.setAccessible(true);
        return field.get(page);
    }

    protected View row(int position) {
        layOut();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press builds it: its entry of that group. */
    protected MenuItem menuItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertEquals(position, item.getItemId());
                return item;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** The groups of the row menu's offline and playback entries (11 to 19), as a long press builds them. */
    protected String trackGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            if (group >= 11 && group <= 19) {
                groups.append(groups.length() > 0 ? " " : "").append(group);
            }
        }
        return groups.toString();
    }

    /** Rotates the page while its track info progress dialog is up, before the new page's LOAD has run. */
    protected void rotateWithTheTrackInfoProgressShown() {
        controller.recreate();
        // Android shows the managed progress dialog again on restore; Robolectric saves no managed
        // dialogs, so that is done here.
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the row's context menu entry of that group. */
    protected void choose(int position, int group) {
        page.onContextItemSelected(menuItem(position, group));
    }
}

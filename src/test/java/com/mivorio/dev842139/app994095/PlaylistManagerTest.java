/*
 * Tests the per-page playlist managers, IntentService subclasses whose current playlist is set and
 * read through static methods. They answer LOAD, SAVE, EXPAND and CANCEL intents with local
 * broadcasts and store a status string in per-page shared preferences. handle creates a manager,
 * runs onHandleIntent on the test thread, then idles the main looper so the broadcasts reach the
 * receiver that listen registers for all seven pages. Intents are built as the pages build them,
 * with actions and extras prefixed by the page and PlaylistManager and the page's arrays looked up
 * by name.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev842139.app994095.";
    /**
     * Every extra key shares this prefix, whatever page the intent is for.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String FILE = "Audio551743_playlist.json";
    /**
     * The order matters, because the loops over the other managers pair types[i] with PAGES[i +
     * 1].
     */
    private static final String[] PAGES = {"Audio551743", "Audio551898", "Audio551900", "Audio551903",
            "Audio551907", "Audio551910", "Audio551915"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // As in the service test, the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String page : PAGES) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE + page + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only the first page's current playlist is cleared before each test; the tests on other
        // pages seed theirs where they need one.
        Audio551743_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs one intent on a new manager, as its worker thread does, and delivers the broadcasts. */
    private IntentService handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        IntentService manager = Robolectric.buildService(type).create().get();
        handle(manager, intent);
        return manager;
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and runs on the test thread
        // instead of the service's worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are posted to the main looper, so they reach broadcasts only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(String page, String action, Class<?> type) {
        // The action is the package, the page, ".PlaylistManager.action." and the name, for
        // example ending in "Audio551743.PlaylistManager.action.LOAD", and the component is set
        // explicitly.
        return new Intent(PACKAGE + page + ".PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), type);
    }

    /** LOAD as a page sends it: the saved file, at most a day old. */
    private static Intent load(String page, Class<?> type) {
        // Under the one-day MAX_AGE_MILLISECS, a file saved two days ago, or later than now, is
        // reported STALE, as loadReportsMissingStaleAndBadFiles shows.
        return intent(page, "LOAD", type).putExtra(EXTRA + "FILENAME", page + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    }

    /** EXPAND as a page sends it, after seeding the manager with an empty playlist. */
    private Intent expand(String page, Class<?> type) {
        // Carries four array resource ids (files, titles, descriptions and track types) plus the
        // file to save to. With SAVE_AFTER_EXPANDING, a PLAYLIST_SAVED broadcast follows the
        // expansion.
        return intent(page, "EXPAND", type)
                .putExtra(EXTRA + "FILES_RES_ID", array(page, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(page, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(page, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(page, "types"))
                .putExtra(EXTRA + "FILENAME", page + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String page, String name) {
        // Resolves "<page>_track_<name>" by name; getIdentifier returns 0 when no such array
        // exists.
        return context.getResources().getIdentifier(page + "_track_" + name, "array", context.getPackageName());
    }

    private Playlist seed(String id) {
        // The seed has no tracks, only a name, automatic fill, shuffle and this test class as
        // owner. The tests expect its name back as the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = id;
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.ownerClassName = getClass().getName();
        return builder.build();
    }

    private Intent last(String name) {
        // Searches from the newest broadcast back and matches only the end of the action, so a
        // broadcast from any page counts; null means none of that kind arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String stored(String page) {
        // The status lives in shared preferences named after the page's manager, under the key
        // STATUS, and is null when none was stored.
        return context.getSharedPreferences(PACKAGE + page + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** Rewrites the save time in the playlist file. */
    private void stamp(long saved) throws Exception {
        InputStream in = context.openFileInput(FILE);
        // The "\\A" delimiter makes the scanner return the whole file as one token.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Only the "saved" field is replaced, and the rest of the parsed object is written back
        // with it.
        out.write(json.put("saved", saved).toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandFillsTheSeedFromTheArraysAndSavesIt() throws Exception {
        Audio551743_PlaylistManager.setCurrentPlaylist(seed("Audio551743/playlist_0"));
        // Expanding the empty seed fills it from the page's arrays. It broadcasts
        // PLAYLIST_EXPANDED with the seed's id, then PLAYLIST_SAVED, since the EXPAND asked for
        // saving.
        handle(Audio551743_PlaylistManager.class, expand("Audio551743", Audio551743_PlaylistManager.class));

        assertEquals("Audio551743/playlist_0", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio551743_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio551743", expanded.folder);
        // The stored status ends as SAVED, and the file exists in the app's files directory.
        assertEquals("SAVED", stored("Audio551743"));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadGivesBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio551743/playlist_0", "Title");
        Playlist saved = builder.fromResources(context, R.array.Audio551743_track_files, R.array.Audio551743_track_titles,
                R.array.Audio551743_track_descriptions, R.array.Audio551743_track_types).build();
        Audio551743_PlaylistManager.setCurrentPlaylist(saved);
        handle(Audio551743_PlaylistManager.class, intent("Audio551743", "SAVE", Audio551743_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The LOAD runs on a new manager. The held playlist becomes a new instance read from the
        // file, equal in tracks and order, with status FRESH because the file is younger than a
        // day.
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("Audio551743/playlist_0", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", stored("Audio551743"));
        Playlist loaded = Audio551743_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.matchesPlaylist(saved) && loaded.sharesOrderWith(saved));
        assertEquals("Title", loaded.title);
    }

    @Test
    public void loadReportsMissingStaleAndBadFiles() throws Exception {
        // No file exists yet, so the load reports NOT_FOUND through PLAYLIST_NOT_LOADED.
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(seed("Audio551743/playlist_0")).save(context, FILE);
        // Two days back is older than the one-day limit, so the file is STALE and the held
        // playlist stays null.
        stamp(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio551743_PlaylistManager.getCurrentPlaylist());
        // The service's load intent sets no age limit.
        handle(Audio551743_PlaylistManager.class, Audio551743_PlaylistManager.createLoadIntent(context, FILE));
        // The same two-day-old file now loads, since no limit applies.
        assertEquals("Audio551743/playlist_0", Audio551743_PlaylistManager.getCurrentPlaylist().id);

        // A save time later than now counts as stale too.
        stamp(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that holds no playlist is a load error.
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{}".getBytes("UTF-8"));
        out.close();
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported through ERROR rather than PLAYLIST_NOT_LOADED, still with
        // the status ERROR_LOADING.
        handle(Audio551743_PlaylistManager.class, load("Audio551743", Audio551743_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutACurrentPlaylistAreErrors() throws Exception {
        // With no current playlist to fill, EXPAND broadcasts ERROR with ERROR_EXPANDING and no
        // playlist id.
        handle(Audio551743_PlaylistManager.class, expand("Audio551743", Audio551743_PlaylistManager.class));
        Intent error = last("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));

        // SAVE with nothing to save reports ERROR_SAVING and writes no file.
        handle(Audio551743_PlaylistManager.class, intent("Audio551743", "SAVE", Audio551743_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        // A valid file exists, so the LOAD below fails only because of the cancel.
        new Playlist.PlaylistLoader(seed("Audio551743/playlist_0")).save(context, FILE);
        Playlist seed = seed("Audio551743/playlist_0");
        Audio551743_PlaylistManager.setCurrentPlaylist(seed);
        Audio551743_PlaylistManager manager = Robolectric.buildService(Audio551743_PlaylistManager.class).create().get();
        // CANCEL is sent through onStartCommand on this instance, and the LOAD and EXPAND after it
        // run on the same instance.
        manager.onStartCommand(intent("Audio551743", "CANCEL", Audio551743_PlaylistManager.class), 0, 1);

        handle(manager, load("Audio551743", Audio551743_PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        handle(manager, expand("Audio551743", Audio551743_PlaylistManager.class));
        // broadcasts.get(1) is the expand's report, which relies on the cancelled load having sent
        // exactly one broadcast.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(last("PLAYLIST_EXPANDED"));
        // Neither cancelled step replaced the seed.
        assertSame(seed, Audio551743_PlaylistManager.getCurrentPlaylist());
    }

    /** The other managers on a file that holds no playlist, as the Audio551743 case above. */
    @Test
    public void everyManagerReportsAFileWithNoPlaylistAsALoadError() throws Exception {
        // types[i] belongs to PAGES[i + 1]; the first page is covered by
        // loadReportsMissingStaleAndBadFiles.
        Class<?>[] types = {Audio551898_PlaylistManager.class, Audio551900_PlaylistManager.class,
                Audio551903_PlaylistManager.class, Audio551907_PlaylistManager.class,
                Audio551910_PlaylistManager.class, Audio551915_PlaylistManager.class};
        for (int i = 0; i < types.length; i++) {
            String page = PAGES[i + 1];
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) types[i];
            // "{}" parses as JSON but holds no playlist, and it overwrites each page's own file.
            OutputStream out = context.openFileOutput(page + "_playlist.json", Context.MODE_PRIVATE);
            out.write("{}".getBytes("UTF-8"));
            out.close();
            handle(type, load(page, type));
            assertEquals(page, "ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The failure is also stored as ERROR_LOADING in that page's preferences.
            assertEquals(page, "ERROR_LOADING", stored(page));
        }
    }

    @Test
    public void queriesReadTheStoredStatus() {
        // Each case pairs a stored status with the queries expected to be true. LOADING and SAVING
        // each make only their own query true, EXPANDING makes all three true, and FRESH makes
        // none true.
        String[][] cases = {{"LOADING", "LOADING"}, {"SAVING", "SAVING"}, {"EXPANDING", "LOADING SAVING EXPANDING"}, {"FRESH", ""}};
        for (String[] c : cases) {
            // commit writes synchronously, so the queries read the new value.
            context.getSharedPreferences(PACKAGE + "Audio551743.PlaylistManager", 0).edit().putString("STATUS", c[0]).commit();
            // The queries take a ContextWrapper, so the application context is cast to one.
            assertEquals(c[0], c[1].contains("LOADING"), Audio551743_PlaylistManager.isLoading((android.content.ContextWrapper) context));
            assertEquals(c[0], c[1].contains("SAVING"), Audio551743_PlaylistManager.isSaving((android.content.ContextWrapper) context));
            assertEquals(c[0], c[1].contains("EXPANDING"), Audio551743_PlaylistManager.isExpanding((android.content.ContextWrapper) context));
        }
    }

    /** Each of the other managers, with its own mended loader calls, expands, saves and loads. */
    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // Each seed id is the page, "/playlist_" and the page's position in PAGES, which the load
        // must give back as PLAYLIST_ID.
        Audio551898_PlaylistManager.setCurrentPlaylist(seed("Audio551898/playlist_1"));
        Audio551900_PlaylistManager.setCurrentPlaylist(seed("Audio551900/playlist_2"));
        Audio551903_PlaylistManager.setCurrentPlaylist(seed("Audio551903/playlist_3"));
        Audio551907_PlaylistManager.setCurrentPlaylist(seed("Audio551907/playlist_4"));
        Audio551910_PlaylistManager.setCurrentPlaylist(seed("Audio551910/playlist_5"));
        Audio551915_PlaylistManager.setCurrentPlaylist(seed("Audio551915/playlist_6"));
        Class<?>[] types = {Audio551898_PlaylistManager.class, Audio551900_PlaylistManager.class,
                Audio551903_PlaylistManager.class, Audio551907_PlaylistManager.class,
                Audio551910_PlaylistManager.class, Audio551915_PlaylistManager.class};
        for (int i = 0; i < types.length; i++) {
            String page = PAGES[i + 1];
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) types[i];
            // Cleared for each page so that only this page's three broadcasts are counted:
            // PLAYLIST_EXPANDED, PLAYLIST_SAVED from the save after expanding, then the load's
            // broadcast with the playlist id.
            broadcasts.clear();
            handle(type, expand(page, type));
            handle(type, load(page, type));
            assertEquals(page, 3, broadcasts.size());
            assertTrue(page, broadcasts.get(0).getAction().endsWith(page + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            assertTrue(page, broadcasts.get(1).getAction().endsWith(".PLAYLIST_SAVED"));
            assertEquals(page, page + "/playlist_" + (i + 1), broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(page, "FRESH", stored(page));
        }
        // The sizes come from each page's arrays: three tracks for the last page and four for
        // Audio551903.
        assertEquals(3, Audio551915_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(4, Audio551903_PlaylistManager.getCurrentPlaylist().size());
    }
}

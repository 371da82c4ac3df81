/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist file
 * within an age limit, expands the current playlist with tracks from string-array resources, and
 * saves a playlist to a file. Each step records a PlaylistStatus in a field and in a private
 * preferences file, so static helpers such as isLoading can read progress from other components.
 * Results go out as local broadcasts, and a loaded or expanded playlist is kept in a static field
 * that callers share. Cancel intents are caught on the main thread in onStartCommand, which flags
 * and cancels the active loader or builder so the worker sees it once its current step returns.
 */
package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, saving and expanding of playlists.
 * 
 * In this context, the "expanding" of a playlist means adding the tracks
 * listed in string-array resources (files, titles, descriptions and track
 * types) to the current playlist. A playlist can optionally be saved after
 * it has been expanded.
 */
public class Audio551910_PlaylistManager extends IntentService {

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev842139.app994095.Audio551910.PlaylistManager";

    // Keys for preferences
    private static final String STATUS = "STATUS";

    // Broadcast actions
    public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

    // Broadcast extra keys
    public static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS";

    // Intent actions
    static final String LOAD_PLAYLIST_ACTION = getActionPrefix() + "action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = getActionPrefix() + "action.SAVE";
    public static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    // Intent extras keys
    public static final String FILENAME_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_ARRAY_RES_ID_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_ARRAY_RES_ID_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_ARRAY_RES_ID_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_ARRAY_RES_ID_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day, and fits in an int; it is used as the
     * age limit when a load intent has no MAX_AGE_EXTRA.
     */
    static final int DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread; loader is also reassigned when saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread and checked by the worker before it reports a load
     * or starts an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value stored in preferences through setStatus; error and not-loaded broadcasts
     * report its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is replaced when a playlist loads or is
     * expanded, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /** Helper method to construct the action string for playlist broadcasts. */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994095.Audio551910.PlaylistManager.";
    }

    /** Creates an intent that loads the given playlist file regardless of its age. */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio551910_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio551910_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading here, and isSaving counts it as saving too, because an
        // expansion may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                // The stored value is always written from a constant's name by setStatus, so
                // valueOf maps it back; an absent key leaves UNKNOWN.
                status = PlaylistStatus.valueOf(settings.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audio551910_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio551910_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running while the status is SAVING is a save, so it is left to finish;
        // only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_PLAYLIST_ACTION.equals(action)) {
            // LOAD

            // Update status
            setStatus(PlaylistStatus.LOADING);

            // Read extras
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Without the extra, the one-day default applies rather than the no-limit value 0.
            long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);

            // A null or empty name skips loading and ends as ERROR_LOADING with an error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel request may have arrived from another thread while
                // the playlist was being loaded.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander
                                .isCancelled()) ) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist.id, playlist);
                    } else {
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename, status);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            // EXPAND

            setStatus(PlaylistStatus.EXPANDING);

            // Read extras
            int fileArrayResId = intent.getIntExtra(FILES_ARRAY_RES_ID_EXTRA,
                    0);
            int titleArrayResId = intent.getIntExtra(
                    TITLES_ARRAY_RES_ID_EXTRA, 0);
            int descriptionArrayResId = intent.getIntExtra(DESCRIPTIONS_ARRAY_RES_ID_EXTRA, 0);
            int trackTypesArrayResId = intent.getIntExtra(TRACK_TYPES_ARRAY_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty name turns saving off. A null name still passes this test, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            
            // The local copy keeps the playlist being expanded fixed even if the static field is
            // replaced while this runs.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldId = playlist.id;
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source playlist's id and title, so the expanded
                        // playlist has the same id. A missing array extra defaults to 0, and
                        // getStringArray rejects that with Resources.NotFoundException.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileArrayResId);
                            String[] titles = resources.getStringArray(titleArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            
                            // Carries the source playlist's metadata over so the expanded playlist
                            // keeps the same folder, description, author and category.
                            expander.folder = playlist.folder;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            
                            // The four arrays are passed together; how they are matched by
                            // position is up to the builder.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // A cancel request may have arrived from another thread while
            // the playlist was being expanded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
            } else {
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            }
        } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Read extras
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            // Save playlist
            savePlaylist(currentPlaylist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a load or expansion is still running on the worker.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id asks the service to stop whatever other requests were
            // started; onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the request
                // began.
                final long start = System.currentTimeMillis();
                loader.open(this, filename);

                // Don't go any further if cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Only read the file if its age is within maxAge
                    // milliseconds; a maxAge of zero or less means no limit.

                    // Compute age of file
                    long age = start - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
                    // start, the age exceeds maxAge and the file is STALE. A negative age, from a
                    // timestamp after start, is rejected unless maxAge is 0 or less.
                    boolean acceptAge = (maxAge <= 0L || (age >= 0L && age <= maxAge));

                    // Read the file if we accept its age
                    if (acceptAge) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told about the playlist here, before onHandleIntent
                        // checks for a cancel and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught as a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // If the loader was cancelled without failing, the status stays LOADING and null is
        // returned; onHandleIntent's cancel check then sets CANCELLED_LOADING.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets onDestroy see it, and the SAVING status
            // set just before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path, whether a null playlist, a null or empty name, or an IOException,
        // ends here as ERROR_SAVING with an error broadcast for the file name.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, String id,
            Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcast.putExtra(PLAYLIST_ID_EXTRA, id);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename,
            PlaylistStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is passed in explicitly rather than read from the field, and its name is sent
        // as a string.
        broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current field value is reported, so callers set CANCELLED or ERROR states before
        // calling this.
        broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

        broadcaster.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As on load, the expanded playlist replaces the current one before receivers are
        // notified.
        currentPlaylist = playlist;
        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling isLoading or isSaving reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * The field and the preference are always updated together; the field serves this instance and
     * the preference serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
}

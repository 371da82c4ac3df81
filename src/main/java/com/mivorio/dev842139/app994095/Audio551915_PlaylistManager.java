/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome through local broadcasts. onHandleIntent picks a path from the intent
 * action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND rebuilds
 * the current playlist with tracks from four string-array resources, and SAVE writes the current
 * playlist to a file. Every phase change goes through setStatus, which keeps the status in a field
 * and also commits it to private shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can read it from outside the service. CANCEL is caught in onStartCommand on the
 * main thread and flags the running loader or expander while queued work is still in progress. The
 * loaded or expanded playlist is held in the static currentPlaylist, which outlives any one
 * service instance.
 */
package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551915_PlaylistManager extends IntentService {

    /**
     * The static initializers below call this, so every action and broadcast name shares this
     * prefix; the extra keys use a different one.
     */
    public static String getActionPrefix(){ return "com.mivorio.dev842139.app994095.Audio551915.PlaylistManager."; }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app994095.Audio551915.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audio551915_PlaylistManager() {
        super("Audio551915_PlaylistManager");
    }

    /**
     * Replaced each time a load, save or expand starts; onStartCommand and onDestroy read them
     * from the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so a playlist set by one command is still there for a later SAVE or EXPAND after the
     * service has been destroyed and recreated.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL; once true it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted;
     * without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so its mode is left alone;
        // otherwise a pending or running load is marked cancelled, and any live expander is
        // cancelled in every case.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ){
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()) ){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs one intent at a time; a cancel queued
            // behind a long load would otherwise be seen only after that load finished. stopSelf
            // leads to onDestroy, and the intent still reaches the queue, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if(expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller sent no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checked before the playlist itself, so a cancelled load reports ERROR with
                    // CANCELLED_LOADING even if the file was read.
                    boolean interrupted = cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled();
                    if (interrupted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if(loadedPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; the status stays FRESH, as
                            // set by loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                    }
                    else {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if open reported a cancellation without
                        // throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty file name ends here; with a null name the ERROR broadcast
                    // has no file name extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if(loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // The resource IDs default to 0, for which getStringArray throws
                    // Resources.NotFoundException, so callers must pass all four.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test when the flag is set; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the loaded playlist's id, title and metadata and
                            // takes its tracks from the four parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] uris = resources.getStringArray(fileListResId);
                                final String[] titles = resources.getStringArray(titleListResId);
                                final String[] descriptions = resources.getStringArray(descriptionListResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeListResId);
                                expander.description = loadedPlaylist.description;
                                expander.imageName = loadedPlaylist.imageName;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expandedPlaylist = expander.addTracks(uris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build so a cancel that arrives mid-build discards the result;
                    // playlistId was captured earlier from the loaded playlist.
                    boolean interrupted = (expander != null) && expander.isCancelled();
                    if (interrupted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if(expandedPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as on load, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs on the same worker thread, moving the status from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // No current playlist to expand, so the ERROR broadcast carries neither a file
                // name nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or an empty name makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Field and preferences are updated together; commit writes synchronously, so a reader in
     * another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFKEY_STATUS, status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example of the staleness test: with a one-day limit of 86,400,000 ms and a file timestamp
     * two days before loadTime, age is 172,800,000, which exceeds the limit, so STALE is set and
     * null returned. A timestamp later than loadTime gives a negative age, which also counts as
     * stale; a limit of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward its
                // age.
                final long loadTime = System.currentTimeMillis();
                // A FileNotFoundException sets NOT_FOUND and any other IOException sets
                // ERROR_LOADING; either way playlist stays null and null is returned.
                loader.open(this, fileName);
                // A cancelled open returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long age = loadTime - loader.timestamp;
                final boolean stale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also true while expanding, since expansion also reads and rebuilds the playlist.
     */
    static boolean isLoading(ContextWrapper context){
        switch(readStatus(context)){
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the last committed value, which stays in preferences after the service stops; valueOf
     * throws if the stored string is not a constant name, but setStatus is the only writer and
     * stores only names.
     */
    private static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            statusRead = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusRead;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while expanding, because an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        switch(readStatus(context)){
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets other code replace the shared playlist that SAVE and EXPAND act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio551915_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                } catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty file name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio551898_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile. It always matches the value last persisted under PREF_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and checked by the worker thread. Nothing here
     * sets it back to false.
     */
    private volatile boolean cancelled = false;

    /**
     * Used to send intents to other activities/fragments/services once the current task
     * is finished.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Replaced for every load or save. The main thread may switch its mode to CANCEL while the
     * worker thread is using it.
     */
    private volatile  Playlist.PlaylistLoader loader = null;


    /**
     * Replaced for every expansion; onStartCommand and onDestroy may cancel it from the main
     * thread.
     */
    private volatile  Playlist.PlaylistBuilder expander = null;

    /**
     * The playlist that will be built, loaded, or saved.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Actions and broadcasts share getActionPrefix(), so senders and receivers must build names
     * the same way.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";


    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";


    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    /**
     * Extras use a different prefix from the actions; senders must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994095.PlaylistManager.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The name of the {@link SharedPreferences} used to store the status value.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev842139.app994095.Audio551898.PlaylistManager";

    /**
     * The name of the setting used to store the status value.
     */
    private static final String PREF_STATUS = "STATUS";



    public Audio551898_PlaylistManager() {
        super("Audio551898_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist represented by the playlist file
     * passed in as a parameter.
     * @param context The context from which to create the intent.
     * @param filename The name of the file containing the playlist.
     * @return The intent that can be used for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent; its action alone selects the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // We want to ignore the playlist's age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or failed, the playlist is stale, the file is
     * missing or reading fails. Cancel sets no status here, so the status stays LOADING; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;


        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            // Load the playlist from the given file
            try {
                // Taken before open, so time spent opening does not add to the playlist's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // Don't continue if the load was cancelled or failed.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is fresh
                // under the 86,400,000 default. A timestamp later than now gives a negative age,
                // which counts as stale.
                long age = now - loader.timestamp;

                // A non-positive maximum age means the playlist never expires.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    // Playlist is stale and no longer useful
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service hears of the playlist before onHandleIntent makes it
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                  } catch(IOException ioe) {
                ioe.printStackTrace();
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the custom prefix used to allow this service to receive certain intents that were
     * generated and sent by other components.
     * @return The custom intent action prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994095.Audio551898.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING
     * plus an error broadcast. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // While SAVING is set, onDestroy leaves the loader running so the file is not cut
            // short.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                sendPlaylistSaved(filename);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        sendError(filename, null);

    }


    /**
     * Sets the status.
     * @param newStatus the status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preference, so the instance view never lags the
        // persisted one.
        status = newStatus;
        // Keep status between instances, service restarts, device reboots, etc.
        saveStatus(PREF_STATUS, newStatus);
    }


    /**
     * Broadcasts an intent indicating that the playlist was successfully saved.
     * @param filename The name of the file containing the playlist that was successfully saved.
     */
    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Persists the given status under the given key.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends out a broadcast intent containing the current status, the file being
     * saved/loaded or the playlist being expanded.
     * @param filename The name of the file used when attempting to save/load the playlist.
     * @param playlistId The ID of the playlist that could not be expanded.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts carry whatever status was set last, so call setStatus before sendError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Indicates whether the specified context is currently expanding the
     * current playlist.
     * @param caller The context to check.
     * @return {@code true} if the specified context is expanding the current
     * playlist, otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper caller) {
        // Reads the persisted value, so it works without a running instance. A process that ended
        // mid-expansion still reports EXPANDING.
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns the current playlist.
     * @return The current playlist, or {@code null} if no playlist is current.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Indicates whether the specified context is currently loading/expanding the
     * current playlist.
     * @param caller The context to check.
     * @return {@code true} if the specified context is loading or expanding the current
     * playlist, otherwise {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Indicates whether the specified context is currently saving/expanding the
     * current playlist.
     * @param caller The context to check.
     * @return {@code true} if the specified context is saving or expanding the current
     * playlist, otherwise {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Gets the persisted playlist status.
     * @param context The context from which to retrieve the status.
     * @return The persisted playlist status, or {@link PlaylistStatus#UNKNOWN} if no status
     *         value has been persisted.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME,
                MODE_PRIVATE);
        if(pref != null && pref.contains(PREF_STATUS)) {
            String name = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if a stored name no longer matches a
            // constant, so renaming constants breaks stored values.
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running load is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancels a running load or save by changing the loader's mode directly.
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }


        super.onDestroy();
    }

    /**
     * Loads a playlist, generates a playlist from the current playlist's track, or saves the current
     * playlist to file.
     * @param intent The intent requesting the service to do some work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, which is 24 hours.
                // createLoadIntent always sends 0 to disable the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // Did the user choose to cancel the loading operation?
                if(cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // A null playlist covers stale, missing, unreadable and failed loads; the
                // broadcast's status extra says which.
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the current playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                  // Let anything listening for this status know that the playlist was
                  // not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist that will be expanded.
                Playlist originalPlaylist = currentPlaylist;

                    String playlistId = null;

                    if(originalPlaylist != null) {
                        // The ID of the playlist to expand.
                        playlistId = originalPlaylist.id;

                        // The list of files for expanding
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        // The list of titles for expanding each track in the playlist to expand.
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        // The list of descriptions for each track in the expanded playlist.
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        // For each file of the playlist being expanded, the type of track.
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        String[] filenames;
                        String[] titles;
                        String[] descriptions;
                        String[] types;

                        String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // A null filename passes this test. With the flag set, savePlaylist would
                        // then reject it and report ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename);
                        if(saveAfterExpanding) {
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // originalPlaylist is never null here, since this whole block runs only when a
                        // current playlist exists.
                        sendError(null, originalPlaylist.id);
                        return;
                    } else if(originalPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null)  {
                            // The expanded playlist takes the original playlist's ID and title.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                            if(expander != null) {
                                // All four array resource IDs must be supplied; the default 0
                                // makes getStringArray throw Resources.NotFoundException.
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(trackTypesResId);

                                // Copy the current playlist's properties to the expanded one.
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.imageName = originalPlaylist.imageName;

                                playlist = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expansion is reported as such.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist keeps the original's ID, so listeners keyed by
                            // ID still match.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding) {
                            // savePlaylist sets its own status, so after this the final status is
                            // SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread. Queued behind the running task, it would
            // reach onHandleIntent only after that task had finished.
            if(Audio551898_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Once the service stops, onDestroy cancels the loader and expander again unless a
                // save is in progress.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread. Progress goes into a status string kept in private shared preferences, and outcomes go
 * out as local broadcasts. A load opens a file through a PlaylistLoader and reads it only if its
 * timestamp is within a maximum age. An expansion rebuilds the current playlist from resource
 * string arrays with a PlaylistBuilder and can then save it, and a save writes the current
 * playlist to a file. The result is held in a static field behind static accessors, and a cancel
 * intent flags the in-flight loader and builder from the main thread.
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

/**
 * Each action is handled one at a time on IntentService's single worker thread. Status is written
 * through to preferences, so the static isLoading, isSaving and isExpanding queries need only a
 * context, not a running instance.
 */
public class Audio551900_PlaylistManager extends IntentService {

    public Audio551900_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio551900_PlaylistManager");
    }

    private static final String PREFIX = "com.mivorio.dev842139.app994095.Audio551900.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994095.PlaylistManager.extra.";
    /**
     * Every action and broadcast name starts with PREFIX, which getActionPrefix returns.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Status is stored in this preference file under STATUS_KEY as the enum constant's name.
     */
    private static final String AUDIO_PREFS_FILENAME = "com.mivorio.dev842139.app994095.Audio551900.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance. It is replaced only by a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Mirrors the last status set by this instance and fills EXTRA_STATUS in broadcasts. It is
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL and never cleared for the life of the instance.
     */
    private volatile boolean mCancelled;
    /**
     * Kept in fields so that a cancel intent and onDestroy can reach the operation in flight. Each
     * new load, save or expansion replaces the previous reference.
     */
    private volatile Playlist.PlaylistBuilder mPlaylistBuilder;
    private volatile Playlist.PlaylistLoader mPlaylistLoader;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Creates an intent to load a playlist from file, with no age restriction.
     * The playlist can be retrieved via {@link #getCurrentPlaylist()}.
     * @param context the context to use to create the intent.
     * @param filename the file containing the playlist to be loaded.
     * @return the intent to start the service for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
        // would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551900_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status, so it reflects the last status any instance wrote, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current playlist, as last set by a load, an expansion or {@link #setCurrentPlaylist(Playlist)}.
     *
     * @return the current playlist, or {@code null} if none has been set yet.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // queries return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a string
     * that is not a constant name, and the only writer, storeStatus, stores name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this being set, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) mPlaylistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (mPlaylistBuilder != null) mPlaylistBuilder.cancel();
                stopSelf();
            }
        }
        // Every intent, including ACTION_CANCEL, is passed on to be queued for onHandleIntent,
        // which has no branch for cancel and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is not marked cancelled
        // when the service is destroyed. A pending or running builder is always cancelled.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day, so only createLoadIntent's explicit
                // 0 removes the limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals overrides the status loadPlaylist set with
                    // CANCELLED_LOADING. Otherwise its status (FRESH, STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING on a loader cancel) is left as is. The builder
                    // checked here may belong to an earlier expansion on this instance.
                    if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled()) &&
                        (mPlaylistBuilder == null || !mPlaylistBuilder.isCancelled())
                    ) {
                        announcePlaylist(filename, playlist);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so a setCurrentPlaylist call during the expansion cannot swap the
                // source playlist.
                final Playlist origPlaylist = sCurrentPlaylist;
                Playlist playlist = null;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    // Each of the four ids must name a string array resource. A missing extra
                    // yields 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with no filename and the save
                    // flag true, the expansion succeeds and then savePlaylist rejects the null,
                    // ending in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // mCancelled is checked once before building. If it is set, the method reports
                    // CANCELLED_EXPANDING with the original id and returns without building.
                    if (!mCancelled) {
                        if (origPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the original id and title, and the lines
                                // below copy the description, category, author and image name
                                // before adding the resource tracks.
                                mPlaylistBuilder = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                                if (mPlaylistBuilder != null) {
                                    final String[] filenames = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    mPlaylistBuilder.description = origPlaylist.description;
                                    mPlaylistBuilder.category = origPlaylist.category;
                                    mPlaylistBuilder.author = origPlaylist.author;
                                    mPlaylistBuilder.imageName = origPlaylist.imageName;
                                    playlist = mPlaylistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    // A builder cancelled during build reports CANCELLED_EXPANDING. A null result
                    // from an uncancelled build reports ERROR_EXPANDING. Both carry the original
                    // playlist id.
                    if (mPlaylistBuilder == null || !mPlaylistBuilder.isCancelled()) {
                        if (playlist != null) {
                            // Order: status EXPANDED, AudioService is told about the original
                            // playlist, then the expanded one replaces sCurrentPlaylist and is
                            // broadcast. Any save afterwards moves the status on to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(origPlaylist);
                            announceExpandedPlaylist(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled; null ends
                // in ERROR_SAVING.
                final Playlist playlist = sCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * A null playlist leaves sCurrentPlaylist unchanged and sends NOT_LOADED with the current
     * status. Receivers can use that status to tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void announcePlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers can fetch the playlist through getCurrentPlaylist.
            sCurrentPlaylist = playlist;
            broadIntent.putExtra(EXTRA_FILENAME, filename);
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadIntent);
        } else {
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadIntent.putExtra(EXTRA_STATUS, mStatus.name());
            broadIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadIntent);
        }
    }

    /**
     * The expansion counterpart of announcePlaylist. It stores the playlist before broadcasting it
     * with its id, and does nothing for null.
     */
    private void announceExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadIntent = new Intent();
            broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sCurrentPlaylist = playlist;
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadIntent);
        }
    }

    /**
     * error stays true unless save returns normally. A null playlist, a null or empty filename, or
     * an IOException therefore all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing mPlaylistLoader lets onDestroy see the save, which it skips cancelling
            // while the status is SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before opening, so time spent in open does not add to the age.
                // Example: maxAge 86,400,000 and a timestamp two hours old give an age of
                // 7,200,000, so the file is read and marked FRESH.
                final long now = System.currentTimeMillis();
                mPlaylistLoader.open(this, filename);
                // On cancel the status stays LOADING and null is returned; a loader error sets
                // ERROR_LOADING.
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    final long age = now - mPlaylistLoader.timestamp;
                    // a max age of zero or less means no age restriction
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = mPlaylistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Nothing is read, so null is returned and onHandleIntent broadcasts
                        // NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (mPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updating both the field and preferences keeps this instance's broadcasts and the static
     * status queries in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String prefName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so a readStatus called after
                // this returns sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * The status comes from mStatus, so callers set the status before broadcasting. The filename
     * and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a save completes without an IOException, and always carries the target
     * filename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}

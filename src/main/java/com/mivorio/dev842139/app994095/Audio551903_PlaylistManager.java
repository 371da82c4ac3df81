/*
 * Loads, expands and saves one shared playlist on a background worker, and reports each outcome as
 * a local broadcast. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a time: LOAD reads
 * a file into the static current playlist, EXPAND rebuilds that playlist with tracks from resource
 * string arrays and can then save it, and SAVE writes it out. setStatus stores each status both in
 * a volatile field and in shared preferences, so static helpers such as isExpanding can read
 * progress from other components. CANCEL is handled in onStartCommand on the main thread, which
 * sets the cancelled flag and cancels any loader or expander in flight.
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

public class Audio551903_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio551903_PlaylistManager() {
		super("Audio551903_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app994095.Audio551903.PlaylistManager.";
	}
	
	public static final String ACTION_PREFIX = getActionPrefix() + "action.";
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	/**
	 * Unlike the action and broadcast prefixes, this is not built from getActionPrefix(), so
	 * senders must use these constants.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994095.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev842139.app994095.Audio551903.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies when a LOAD intent
	 * carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Creates a LOAD Intent without a maximum age. The playlist expansion process isn't
	 * performed here.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551903_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the staleness check, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the given playlist file. */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return loadedPlaylist;

		try {
			// Taken before open so the age is measured from the start of the request.
			final long startTime = System.currentTimeMillis();
			loader.open(this, filename);

			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return loadedPlaylist;

			// A max age of zero or less disables the staleness check.
			final long playlistAge = startTime - loader.timestamp;
			// Example: timestamp 1,000 and start 5,000 give an age of 4,000, which is read under
			// the one-day default. A negative age, where the timestamp is later than the start,
			// counts as stale.
			if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
				loadedPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a load error; onHandleIntent
			// then broadcasts NOT_LOADED carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/** Serializes and saves the given playlist. */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader == null)
					return;
				loader.save(this, filename);
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, newStatus.name());
	    		// commit writes synchronously, so readStatus in another component sees the new
	    		// status as soon as setStatus returns.
	    		editor.commit();
	    	}
	    }
	}
	
	static private PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
	    	// valueOf throws IllegalArgumentException if the stored string is not the name of a
	    	// PlaylistStatus constant.
	    	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}

	/** Broadcasts a message indicating that a playlist has been saved to the given file. */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio551903_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING, so receivers can tell
		// failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a file write is not cut off; the expander is
		// still cancelled.
		if (status != PlaylistStatus.SAVING) { // don't interrupt serialization
			// Read once into a local because the worker thread may replace the field between the
			// check and the use.
			Playlist.PlaylistLoader loaderCopy = loader;
			if (loaderCopy != null && (loaderCopy.isPending() || loaderCopy.isRunning()))
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override  protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before the filename check so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day default, while createLoadIntent passes 0 to
			// disable the check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after loading and wins even if a playlist was read, so that
			// playlist is dropped and the current one is not replaced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Covers NOT_FOUND, STALE and ERROR_LOADING; the status extra lets receivers
					// tell them apart.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(Audio551903_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String originalPlaylistId = playlist.id;

				Resources res = null;
				// A missing resource id extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ((playlist != null) &&
						((res = getResources()) != null) &&
						((expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null)) {
					// All four arrays are read and passed to addTracks together.
					String[] trackFiles = res.getStringArray(filesResId);
					String[] trackTitles = res.getStringArray(titlesResId);
					String[] trackDescriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// Copies the metadata so the expanded playlist keeps the original id, title,
					// description, author, category and image.
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.category = playlist.category;
					expander.imageName = playlist.imageName;
					expandedPlaylist = expander
							.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
							.build();
				}
				// The expander can be cancelled during the build by onStartCommand or onDestroy;
				// the original id is reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save, so the playlist that is written is
						// the expanded one.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else {
				// Reached when there is no current playlist, for example when EXPAND arrives
				// before any successful LOAD.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist; if it is null, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind queued work. It is still passed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				final Playlist.PlaylistLoader loaderCopy = loader;
				if (loaderCopy != null) {
					loaderCopy.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gives other classes in the package access to the shared playlist without a service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio551903_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}

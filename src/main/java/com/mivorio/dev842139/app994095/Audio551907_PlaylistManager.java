/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Callers send intents whose action is one of the prefixed LOAD, SAVE,
 * EXPAND or CANCEL strings, and onHandleIntent dispatches on that action. A successful load goes
 * to AudioService and into a static current playlist, which the expand and save paths later read.
 * Every status change goes through setStatus, which also writes the status name to shared
 * preferences so static helpers like isLoading can query it. CANCEL is acted on in onStartCommand,
 * on the calling thread, so it can flag a running loader or expander while queued work is still
 * going.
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
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance; only onStartCommand and onDestroy run concurrently
 * with them.
 */
public class Audio551907_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * the full prefixed strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app994095.Audio551907.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	/**
	 * These go out only through LocalBroadcastManager, so receivers must register with the same
	 * local manager in this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994095.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994095.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994095.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994095.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread; volatile makes those writes visible across both threads.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and not reset anywhere in this class, so every later LOAD or EXPAND
	 * on this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives one service instance. LOAD sets it, EXPAND replaces it with the
	 * expanded result, and SAVE and EXPAND read it, so both need an earlier successful load or a
	 * call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev842139.app994095.Audio551907.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();

		// Get instance of Android local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so this branch leaves it alone
		// and the write is not switched to CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading of playlist
			if (loader == null) {
				// Don't care
			} else if (loader.isPending() || loader.isRunning()) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}

		// Cancel expanding of playlist
		if (expander == null) {
			// Don't care
		} else if (expander.isPending() || expander.isRunning()) {
			expander.cancel();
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
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0,
				// which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through BROADCAST_ERROR even when a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// Sent with whatever status loadPlaylist left, such as NOT_FOUND or STALE,
						// so receivers can tell why nothing loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);

					} else {
						// Broadcast playlist info.
						broadcastPlaylistLoaded(filename, playlist);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes the static current playlist; only the filename comes from the
				// intent.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					final String playlistId = playlist.id;
					// Missing resource extras default to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, e.g. "" with SAVE_AFTER_EXPANDING true
					// gives false; a missing filename leaves the extra in charge, and savePlaylist
					// then reports ERROR_SAVING for the null name.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist == null) {
						expandedPlaylist = null;

					} else {
						// Expand playlist from the resource arrays
						Resources r = getResources();
						if (r != null) {
							// A new builder per EXPAND replaces the field so CANCEL and onDestroy
							// reach the one now running; it starts from the original id and title.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Copied before expanding so the expanded playlist keeps the
								// original author, category, description and image.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageName = playlist.imageName;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked before the result, so a builder cancelled during build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						// Now have new playlist
						setStatus(PlaylistStatus.EXPANDED);

						// Tell service the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast playlist info.
						if (expandedPlaylist != null) {
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the expanded playlist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save expanded playlist
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}

						// Save the result to a file
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; without them, or when save throws
	 * IOException, the status becomes ERROR_SAVING and BROADCAST_ERROR carries the filename. On
	 * success it sends BROADCAST_PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);

				// Replaces any loader from an earlier load in the shared field, so a CANCEL in
				// onStartCommand sets this saver's mode.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in another component sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Read preference
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) return;

		// Write preference
		final SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * The in-memory field feeds EXTRA_STATUS in broadcastError, and the preference copy feeds the
	 * static isLoading, isSaving and isExpanding helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save status in preferences so it can be queried later
		saveStatus(PREFS_STATUS, newStatus);
	}

	/**
	 * Returns the playlist only if it loaded and is fresh. Otherwise it returns null with status
	 * NOT_FOUND, STALE or ERROR_LOADING. The status is unchanged if the loader was cancelled, and
	 * ERROR_LOADING if it failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		boolean noFile = false;
		boolean loadError = false;
		// Published to the field before open, so a CANCEL that arrives during open can mark this
		// loader.
		final Playlist.PlaylistLoader currentLoader = loader = new Playlist.PlaylistLoader();
		if (currentLoader != null) {
			try {
				// Time load so stale playlists can be detected
				final long loadStartTime = System.currentTimeMillis();

				// Try to load a playlist from a file
				loader.open(this, filename);

				// A cancel without failure leaves loadError false and the status LOADING, and
				// onHandleIntent then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed
					loadError = loader.hasFailed();

				} else {
					// Compute age of loaded playlist
					final long loadAge = (loadStartTime - loader.timestamp);
					// A maxAge of 0 or less turns the check off. Example: maxAge 86,400,000, start
					// 1,000,000,000 and timestamp 900,000,000 give loadAge 100,000,000, which is
					// over maxAge, so STALE. A timestamp after the start gives a negative age,
					// which is also stale.
					if ((maxAge > 0) && ((loadAge < 0) || (loadAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						// Playlist is too old

					} else {
						// Get the playlist from the loader
						playlist = loader.read(this);
						// Only this branch hands the playlist to AudioService, and it runs before
						// onHandleIntent checks for cancellation.
						setStatus(PlaylistStatus.FRESH);

						// Set loaded playlist in player service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or a missing file would count as a load error.
				noFile = true;

			} catch (IOException e) {
				e.printStackTrace();
				loadError = true;
			}
		}
		if (noFile) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} else if (loadError) {
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Only here does a load update currentPlaylist; a null playlist sends nothing and leaves it
	 * unchanged.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads status from the field, so callers call setStatus first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio551907_PlaylistManager() {
		super("Audio551907_PlaylistManager");
	}

	/**
	 * Package-level access to the shared playlist for classes such as AudioService that run
	 * outside this service's intents.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws for a stored name that no PlaylistStatus
	 * constant matches.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String value;
			if (settings.contains(PREFS_STATUS)) {
				// The fallback is never used because contains was checked first.
				value = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * An explicit intent that targets this service; the caller passes it to startService to queue
	 * the load.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Intent to load playlist asynchronously
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio551907_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Playlist may be stale and need refreshing.
		// Example 1: 1 hr old = 60 * 60 * 1000 millisecs
		// Example 2: 1 day old = 24 * 60 * 60 * 1000 millisecs
		// Example 3: 2 days    = 48 * 60 * 60 * 1000 millisecs
		// Example 4: Never old = 0 millisecs
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}

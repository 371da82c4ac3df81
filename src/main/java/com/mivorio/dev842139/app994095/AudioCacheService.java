/*
 * Keeps a map of cached audio items keyed by URL, starts their downloads through the
 * FileDownloader service, and saves or loads that map through the AudioCacheSaver and
 * AudioCacheLoader services. Each of those services answers over LocalBroadcastManager, and one
 * receiver per service turns the replies into item status changes and AudioCache.broadcast events
 * for the rest of the app. Running downloads are tracked twice, as the activeDownloads count
 * behind the foreground notification and as the pendingUrls set. When the count drops to zero,
 * unsaved changes are saved and the notification is removed. A static registry maps cache file
 * names to AudioCacheMap instances, so the saver and loader intents carry only a file name.
 */
package com.mivorio.dev842139.app994095;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the LocalBinder from onBind and call its public methods
 * directly. Started intents are routed by their ACTION_* action in onStartCommand.
 */
public class AudioCacheService extends Service implements ActiveLoader
{
	/**
	 * Handles FileDownloader replies. The action checks are separate ifs, but only one action
	 * string can match a given intent.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String Action = intent.getAction();
			// A broadcast without this extra leaves Filename null, so IsCurrent is false and only
			// the URL checks below can accept it.
			final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.AUDIO_CACHE_FILENAME");
			// Download broadcasts carry the cache file that was current when the download started.
			// Replies for another file are still handled when the current map knows the URL, and a
			// cancel or error for a download this service counts still lowers the count.
			final boolean IsCurrent = (Filename != null) && Filename.equals (currentFileName);

			// A reply is accepted when it names the current cache file or when the current map
			// knows the URL.
			if ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADING".equals (Action))
			{
				final String Url = intent.getStringExtra (EXTRA_FROM_URI);

				if (Url != null && Url.length() > 0 && (IsCurrent || cache.isAvailable (Url)))
				{
					final String Path = intent.getStringExtra (EXTRA_TO_PATH);

					cache.setStatus (Url, CacheItem.CacheState.DOWNLOADING);
					// startDownload has usually added this URL already. The set ignores
					// duplicates, so the URL is stored once and still counts as one download.
					addPendingUrl (Url);
					broadcastDownloading (Url, Path);
				}
			}

			// On success the item becomes playable, autoplay is triggered if it was requested, and
			// the active count may drop.
			if ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADED".equals (Action))
			{
				final String Url = intent.getStringExtra (EXTRA_FROM_URI);

				if (Url != null && Url.length() > 0 && (IsCurrent || cache.isAvailable (Url)))
				{
					final String Path = intent.getStringExtra (EXTRA_TO_PATH);
					boolean Decrement = false;

					cache.setPlayable (Url, true);
					cache.setStatus (Url, CacheItem.CacheState.DOWNLOADED);

					boolean AutoPlay = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);

					if (AutoPlay)
					{
						// The PendingIntent came from the ACTION_DOWNLOAD request and was passed
						// along with the download. A cancelled PendingIntent only skips playback.
						PendingIntent PendingPlayIntent = intent.getParcelableExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT");

						if (PendingPlayIntent != null)
						{
							try
							{
								PendingPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Decrement must be decided before the URL is removed from pendingUrls below,
					// because isPending would return false afterwards.
					if (IsCurrent || isPending (Url))
					{
						Decrement = true;
					}

					// The set is dropped once it is empty, so a null pendingUrls means no tracked
					// downloads, and isPending and addPendingUrl both handle that.
					if (pendingUrls != null)
					{
						pendingUrls.remove (Url);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}

					broadcastDownloaded (Url, Path);

					// With two downloads started the count is 2. The first DOWNLOADED takes it to
					// 1 and the notification stays. The second takes it to 0, so changes are saved
					// and the notification goes.
					if (Decrement)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground (true /*removeNotification*/);
						}
					}
				}

				// This runs even after the block above when the URL was also known to the current
				// map, so the other cache file is updated in both cases.
				if (!IsCurrent)
				{
					final String Path = intent.getStringExtra (EXTRA_TO_PATH);

					// The download belongs to another cache file, so let the updater record it there
					if (Filename != null && !Filename.isEmpty() && Url != null && !Url.isEmpty() && Path != null && !Path.isEmpty())
					{
						Intent UpdaterIntent = new Intent ("com.mivorio.dev842139.app994095.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null)
						{
							// Every downloader extra is copied, including the AUTOPLAY ones the
							// updater's SAVED reply reads. The three extras below then override
							// any copied values of the same name.
							UpdaterIntent.putExtras (intent.getExtras());
						}

						UpdaterIntent.putExtra ("com.mivorio.dev842139.app994095.extra.AUDIO_CACHE_FILENAME", Filename);
						UpdaterIntent.putExtra ("com.mivorio.dev842139.app994095.extra.KEY", Url);
						UpdaterIntent.putExtra ("com.mivorio.dev842139.app994095.extra.PATH", Path);
						// ContextCompat uses startForegroundService on API 26 and above and plain
						// startService below.
						ContextCompat.startForegroundService (AudioCacheService.this, UpdaterIntent);
					}
				}
			}

			// PROGRESS only refreshes the notification. It does not touch item status or the
			// counters.
			if ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.PROGRESS".equals (Action))
			{
				final String Url = intent.getStringExtra (EXTRA_FROM_URI);

				if (Url != null && Url.length() > 0 && (IsCurrent || cache.isAvailable (Url)))
				{
					final long Progress = intent.getLongExtra ("com.mivorio.dev842139.app994095.extra.PROGRESS_BYTES", 0);
					final long Total = intent.getLongExtra ("com.mivorio.dev842139.app994095.extra.TOTAL_BYTES", 0);
					String Title = "";
					final String File = intent.getStringExtra (EXTRA_TO_PATH);

					if (File != null)
					{
						Title = File;
						// Only the last forward slash is tried first. The backslash is searched
						// only when the path has no forward slash, so "/a/b.mp3" gives "b.mp3".
						int LastSlash = Title.lastIndexOf ("/");
						if (LastSlash < 0)
						{
							LastSlash = Title.lastIndexOf ("\\");
						}
						if (LastSlash >= 0)
						{
							Title = Title.substring (LastSlash + 1);
						}
					}

					// The builder is shared and kept between calls, so the title, icon and flags
					// set in getNotificationBuilder stay, and only the text and the progress bar
					// change here.
					Notification Notification = getNotificationBuilder()
						.setContentText (Title)
						.setProgress (((int)Total), (int)Progress, false)
						.build();

					// This reuses the foreground notification's ID, so the notification
					// startForeground showed is updated in place rather than a second one being
					// added.
					notificationManager.notify (ID_AUDIO_DOWNLOAD_NOTIFICATION, Notification);
				}
			}

			// Status is written only when the item belongs to the current map, while the count is
			// lowered only for downloads this service is tracking. A URL that is pending but no
			// longer in the map still releases its slot.
			if ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.CANCELLED".equals (Action))
			{
				final String Url = intent.getStringExtra (EXTRA_FROM_URI);

				if (Url != null && Url.length() > 0 && (IsCurrent || cache.isAvailable (Url) || isPending (Url)))
				{
					if (IsCurrent || cache.isAvailable (Url))
					{
						cache.setStatus (Url, CacheItem.CacheState.CANCELLED);
					}

					if (IsCurrent || isPending (Url))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove (Url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground (true /*removeNotification*/);
						}
					}
				}
			}

			// Same acceptance and counting rules as CANCELLED. The only difference is the outgoing
			// error broadcast.
			if ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.ERROR".equals (Action))
			{
				final String Url = intent.getStringExtra (EXTRA_FROM_URI);

				if (Url != null && Url.length() > 0 && (IsCurrent || cache.isAvailable (Url) || isPending (Url)))
				{
					if (IsCurrent || cache.isAvailable (Url))
					{
						cache.setStatus (Url, CacheItem.CacheState.ERROR);
					}

					final String Error = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE");

					// A downloader message is passed on with the URL as FILE. Without one,
					// broadcastError sends an error with an empty FILE.
					if (Error != null && Error.length() > 0)
					{
						Intent ErrorIntent = new Intent();
						ErrorIntent.setAction ("com.mivorio.dev842139.app994095.AudioCache.broadcast.ERROR");
						ErrorIntent.addCategory (Intent.CATEGORY_DEFAULT);
						ErrorIntent.putExtra ("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE", Error);
						ErrorIntent.putExtra ("com.mivorio.dev842139.app994095.extra.FILE", Url);
						broadcastManager.sendBroadcast (ErrorIntent);
					}
					else
					{
						broadcastError();
					}

					if (IsCurrent || isPending (Url))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove (Url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground (true /*removeNotification*/);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver. Only replies for the file in savingFile are acted on,
	 * and each one clears savingFile so startSaving accepts that name again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String Action = intent.getAction();

			if ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.SAVED".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");

				if (Filename != null && Filename.equals (savingFile))
				{
					// Only a SAVED reply moves lastSaveTime, to the time the save started, so changes
					// made during the save still count as unsaved. After a cancel or error the
					// changes still count as unsaved, so the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;

					// The broadcast is sent after lastSaveTime moves, so a listener that checks
					// for unsaved changes on SAVED sees the updated time.
					broadcastSaved (Filename /*cacheName*/);

					savingFile = "";

					// A queued load waits until the save reply arrives, and then runs through
					// loadFile.
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.CANCELLED".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");

				if (Filename != null && Filename.equals (savingFile))
				{
					broadcastCancelled (Filename /*cacheName*/);

					savingFile = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.ERROR".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");

				if (Filename != null && Filename.equals (savingFile))
				{
					broadcastError();

					savingFile = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader, both normal loads and loads started by
	 * mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String Action = intent.getAction();

			if ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.LOADED".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");

				if (Filename != null && Filename.length() > 0)
				{
					final boolean MergeAndDelete = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", false);

					// A merge-and-delete load takes the map registered under Filename, has it
					// merge the current map, makes it the current cache under currentFileName,
					// then deletes the file and forgets the name.
					if (MergeAndDelete)
					{
						// The current file is never merged into itself or deleted this way.
						if (Filename.length() > 0 && !Filename.equals (currentFileName))
						{
							// If no map is registered under Filename, nothing happens here and no
							// LOADED broadcast is sent.
							AudioCacheMap ResumedCache = getCacheMap (Filename);

							if (ResumedCache != null)
							{
								if (ResumedCache != null)
								{
									// The listeners are set before the map becomes current, so its
									// status changes and deletions reach this service's
									// broadcasts.
									ResumedCache.deleteListener = deleteListener;
									ResumedCache.statusListener = cacheStatusListener;

									if (ResumedCache != cache && cache != null)
									{
										ResumedCache.merge (cache);
									}

									cache = ResumedCache;
									registerCacheMap (currentFileName, cache);
								}

								File CacheFile = getFileStreamPath (Filename);
								final String Path = CacheFile.getAbsolutePath();

								if (CacheFile.exists())
								{
									// The result of the delete is ignored. A failed delete leaves
									// the file on disk, but the name is still marked not found
									// below.
									FileDeleteTask DeleteTask = new FileDeleteTask (new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleted (boolean Success)
										{
										}
									});

									String Files[] = new String[1];
									Files[0] = Path;

									DeleteTask.execute (Files);
								}

								// The not-found flag in SharedPreferences makes later
								// mergeAndDelete calls for this name return without loading it.
								markNotFound (AudioCacheService.this, Filename);

								if (Filename != null && Filename.length() > 0 && caches != null)
								{
									caches.remove (Filename);
								}

								// Marking a change makes hasUnsavedChanges true, so the next
								// saveIfChanged writes the merged map to the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded (Filename);
							}
						}
					}
					else
					{
						// A normal load is applied only if its file is still the selected one. A
						// reply for a file switched away from is ignored.
						if (Filename.equals (currentFileName))
						{
							// switchToFile finds the map registered for this name and merges the
							// previous current map into it before making it current.
							switchToFile (Filename, true); // Merge cache when loading

							if (Filename.equals (queuedFileName))
							{
								queuedFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded (Filename);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.CANCELLED".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");

				if (Filename != null && Filename.equals (loadingFile))
				{
					broadcastCancelled (Filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (Action))
			{
				// For a merge-and-delete load a missing file is only recorded, so the name is
				// skipped later. For a normal load the pending load is ended with an error.
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
				final boolean MergeAndDelete = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", false);

				if (MergeAndDelete)
				{
					markNotFound (AudioCacheService.this, Filename);
				}
				else
				{
					if (Filename != null && Filename.equals (loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.ERROR".equals (Action))
			{
				final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
				final boolean MergeAndDelete = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", false);

				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (!MergeAndDelete)
				{
					if (Filename != null && Filename.equals (loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * whose cache file is no longer current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String Action = intent.getAction();

			if ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.SAVED".equals (Action))
			{
				final String Key = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.KEY");

				if (Key != null && Key.length() > 0)
				{
					String Path = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.PATH");

					boolean Autoplay = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
					if (Autoplay)
					{
						PendingIntent PendingPlayIntent = intent.getParcelableExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT");

						if (PendingPlayIntent != null)
						{
							try
							{
								PendingPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					boolean Decrement = false;

					// Only a download still counted here lowers activeDownloads. DOWNLOADED is
					// broadcast in both branches so listeners always hear of the finished file.
					if (isPending (Key))
					{
						Decrement = true;

						if (pendingUrls != null)
						{
							pendingUrls.remove (Key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						broadcastDownloaded (Key, Path);

						if (Decrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground (true /*removeNotification*/);
							}
						}
					}
					else
					{
						broadcastDownloaded (Key, Path);
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.CANCELLED".equals (Action))
			{
				// Unlike the downloader replies, updater CANCELLED and ERROR replies send no
				// broadcast. They only release a tracked download.
				final String Key = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.KEY");

				if (Key != null && Key.length() > 0 && isPending (Key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove (Key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground (true /*removeNotification*/);
					}
				}
			}
			else if ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.ERROR".equals (Action))
			{
				final String Key = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.KEY");

				if (Key != null && Key.length() > 0 && isPending (Key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove (Key);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground (true /*removeNotification*/);
					}
				}
			}
		}
	}

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by one for each started download in startForegroundNotification and lowered by
	 * replies. It is clamped at 0, and reaching 0 triggers a save and removes the notification.
	 */
	private int activeDownloads;
	/**
	 * URLs with a running download. It is null rather than empty when there are none.
	 */
	private Set<String> pendingUrls;

	/**
	 * Name of the selected cache file. An empty value means none is selected, and selectFile then
	 * merges into the first file chosen.
	 */
	private String currentFileName = "";
	/**
	 * lastSaveTime, saveStartTime and lastChangeTime all hold System.currentTimeMillis values and
	 * are compared in hasUnsavedChanges.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	private String queuedFileName = "";
	/**
	 * savingFile and loadingFile hold the name of the save or load in progress, or "" when idle.
	 * Both start null until onCreate sets them.
	 */
	private String savingFile;
	private String loadingFile;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	LocalBroadcastManager broadcastManager;

	/**
	 * Every status change of the current map stamps lastChangeTime, so the map counts as unsaved.
	 * It also broadcasts STATUS_CHANGE with the state's enum name and the key, then forwards the
	 * change to statusListener.
	 */
	private ActiveLoader.StatusListener cacheStatusListener = new ActiveLoader.StatusListener()
	{
		@Override
		public final void onStatusChanged (String Key, CacheItem.CacheState Status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction (BROADCAST_GENERAL_STATUS_CHANGE);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra (EXTRA_STATUS, Status.name());
			intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILE", Key);
			broadcastManager.sendBroadcast (intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged (Key, Status);
			}
		}
	};

	/**
	 * Turns a map's file-deletion result into a DELETED broadcast, or into an error broadcast
	 * naming the file.
	 */
	private AudioCacheMap.OnFileDeletedListener deleteListener = new AudioCacheMap.OnFileDeletedListener()
	{
		@Override
		public final void onFileDeleted (String Key, String Filename, boolean Success)
		{
			if (Success)
			{
				broadcastDeleted (Key, Filename);
			}
			else
			{
				broadcastErrorMessage (Key, getString (R.string.unable_to_delete_file, Filename));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener is already assigned here.
	 * Declaring this field above it would pass null.
	 */
	private AudioCacheMap cache = new AudioCacheMap (defaultCacheSize(), deleteListener);

	/**
	 * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private ActiveLoader.StatusListener statusListener;

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app994095.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app994095.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev842139.app994095.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev842139.app994095.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app994095.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_GENERAL_STATUS_CHANGE = "com.mivorio.dev842139.app994095.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app994095.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app994095.extra.TO_PATH";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994095.extra.STATUS";

	public static final String ACTION_START = "com.mivorio.dev842139.app994095.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app994095.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app994095.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app994095.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app994095.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev842139.app994095.AudioCache.action.DELETE";

	/**
	 * With this extra true, ACTION_SAVE_CACHE saves only when hasUnsavedChanges reports changes.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app994095.extra.ONLY_IF_CHANGED";

	private static final int ID_AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;

	/**
	 * Built once and reused. The "audio_cache" channel ID matches the channel created in onCreate
	 * on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
				.setContentTitle (getString (R.string.status_downloading))
				.setCategory (Notification.CATEGORY_SERVICE)
				.setSmallIcon (android.R.drawable.stat_sys_download)
				.setTicker ("")
				.setOnlyAlertOnce (true)
				.setOngoing (true)
				.setShowWhen (false)
			;

		}
		return notificationBuilder;
	}

	/**
	 * Every call must be matched by one decrement in a reply handler, or the notification stays
	 * up. Calling startForeground again with the same ID only replaces the notification.
	 */
	private void startForegroundNotification (Notification notification)
	{
		activeDownloads++;

		startForeground (ID_AUDIO_DOWNLOAD_NOTIFICATION, notification);
	}

	private boolean hasUnsavedChanges()
	{
		// Timestamps are in milliseconds and the comparison is strict. A change at 1000 and a save
		// started at 1000 count as saved; a change at 1001 counts as unsaved.
		return (lastChangeTime > lastSaveTime);
	}

	private void broadcastSaved (String cacheName)
	{
		Intent intent = new Intent();
		intent.setAction ("com.mivorio.dev842139.app994095.AudioCache.broadcast.SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", cacheName);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastLoaded (String cacheName)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", cacheName);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastCancelled (String cacheName)
	{
		Intent intent = new Intent();
		intent.setAction ("com.mivorio.dev842139.app994095.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", cacheName);
		broadcastManager.sendBroadcast (intent);
	}

	private void broadcastDownloading (String Url, String Path)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_DOWNLOADING);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FROM_URI, Url);
		intent.putExtra (EXTRA_TO_PATH, Path);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastDownloaded (String Url, String Path)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_DOWNLOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FROM_URI, Url);
		intent.putExtra (EXTRA_TO_PATH, Path);
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastDeleted (String Url, String Path)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_DELETED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FROM_URI, Url);
		intent.putExtra (EXTRA_TO_PATH, Path);
		broadcastManager.sendBroadcast (intent);
	}

	private void broadcastAlreadyInCache (String Url, String Path)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FROM_URI, Url);
		intent.putExtra (EXTRA_TO_PATH, Path);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * FILE is set to "" so receivers always find the extra, even when no item is involved.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction ("com.mivorio.dev842139.app994095.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILE", "");
		broadcastManager.sendBroadcast (intent);
	}

	final void broadcastErrorMessage (String File, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction ("com.mivorio.dev842139.app994095.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra ("com.mivorio.dev842139.app994095.extra.FILE", File);
		broadcastManager.sendBroadcast (intent);
	}

	/**
	 * Returns false for a null URL and while the set is null, without touching the set.
	 */
	final boolean isPending (String Url)
	{
		return (pendingUrls != null && Url != null && pendingUrls.contains (Url));
	}

	private void addPendingUrl (String Url)
	{
		if (pendingUrls == null)
		{
			// ArraySet keeps a small set compact, and add ignores a URL that is already present.
			pendingUrls = new ArraySet <String>();
		}
		pendingUrls.add (Url);
	}

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return (1024);
	}

	/**
	 * Creates the notification channel, makes sure a usable map exists, and registers the four
	 * receivers once each.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance (this);

		notificationManager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel Channel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			Channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			Channel.setShowBadge (false);
			Channel.enableLights(false);
			Channel.enableVibration(false);
			notificationManager.createNotificationChannel (Channel);
		}

		// onDestroy sets cache to null, so a recreated service instance builds a fresh map here,
		// as it does when the map is the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap (defaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered only while its field is null, so registration cannot happen
		// twice; onDestroy clears the fields.
		if (downloaderReceiver == null)
		{
			IntentFilter Filter = new IntentFilter ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADED");
			Filter.addAction ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.DOWNLOADING");
			Filter.addAction ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.PROGRESS");
			Filter.addAction ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.CANCELLED");
			Filter.addAction ("com.mivorio.dev842139.app994095.FileDownloader.broadcast.ERROR");
			Filter.addCategory (Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver (downloaderReceiver, Filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter Filter = new IntentFilter ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.SAVED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.CANCELLED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.ERROR");
			Filter.addCategory (Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver (saverReceiver, Filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter Filter = new IntentFilter ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.LOADED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.CANCELLED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.ERROR");
			Filter.addCategory (Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver (loaderReceiver, Filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter Filter = new IntentFilter ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.SAVED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.CANCELLED");
			Filter.addAction ("com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.ERROR");
			Filter.addCategory (Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver (updaterReceiver, Filter);
			}
		}
	}

	/**
	 * The receivers are unregistered first, so no replies arrive while the service is torn down.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cache is set to null, because startSaving registers the current map
		// under the file name for the saver.
		saveIfChanged();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		// Each bind returns a new LocalBinder holding this instance.
		return (new LocalBinder <>(this));
	}

	/**
	 * Starts an AudioCacheSaver for Key and does nothing for an empty key or a null map. A second
	 * request for the name already being saved is ignored until a saver reply clears savingFile.
	 */
	private void startSaving (String Key, AudioCacheMap Cache)
	{
		if (Key != null && Key.length() > 0 && Cache != null)
		{
			if (!Key.equals (savingFile))
			{
				Intent SaveIntent = new Intent (this, AudioCacheSaver.class);

				// The saver intent carries only the file name, so the map is registered under that
				// name first.
				registerCacheMap (Key, Cache);
				SaveIntent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", Key);

				savingFile = Key;
				// The start time is recorded before the saver starts. The SAVED reply copies it
				// into lastSaveTime, so changes made during the save still count as unsaved.
				saveStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService (this, SaveIntent);
			}
		}
	}

	private void saveFile (String Key)
	{
		startSaving (Key, cache);
	}

	/**
	 * With no file selected, currentFileName is "" and startSaving ignores the request.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			saveFile (currentFileName);
		}
	}

	private void saveCurrent()
	{
		registerCacheMap (currentFileName, cache);
		saveFile (currentFileName);
	}

	/**
	 * Starts an AudioCacheLoader unless Key is empty or already loading. The LOADED reply is
	 * applied only when Key is still currentFileName.
	 */
	final void loadFile (String Key)
	{
		if (Key != null && Key.length() > 0)
		{
			if (!Key.equals (loadingFile))
			{
				Intent LoadIntent = new Intent (this, AudioCacheLoader.class);

				LoadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", Key);

				loadingFile = Key;

				startService (LoadIntent);

				if (Key.equals (queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Every start intent must carry an action, since its name is compared here without a null
	 * check.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		final String Action = intent.getAction();

		if (Action.equals (ACTION_START))
		{
		}
		else if (Action.equals (ACTION_SAVE_CACHE))
		{
			// Fall back to the current cache file when no name is given
			String SaveKey = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
			// When neither the extra nor currentFileName gives a name, SaveKey stays empty and
			// startSaving ignores it.
			if ((SaveKey == null || SaveKey.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				SaveKey = currentFileName;
			}

			final boolean OnlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);

			if (!OnlyIfChanged || hasUnsavedChanges())
			{
				saveFile (SaveKey);
			}
		}
		else if (Action.equals (ACTION_LOAD_CACHE))
		{
			String LoadKey = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
			// The same fallback as for saving. An empty result makes loadFile do nothing.
			if ((LoadKey == null || LoadKey.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				LoadKey = currentFileName;
			}

			loadFile (LoadKey);
		}
		else if (Action.equals (ACTION_SET_ITEM))
		{
		}
		else if (Action.equals (ACTION_DOWNLOAD))
		{
			String Url = intent.getStringExtra (EXTRA_FROM_URI);
			boolean Overwrite = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.OVERWRITE", false);
			boolean AutoPlay = intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY", false);
			PendingIntent PendingPlayIntent = intent.getParcelableExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT");

			startDownload (Url, Overwrite, AutoPlay, PendingPlayIntent);
		}
		else if (Action.equals (ACTION_DELETE))
		{
			String Url = intent.getStringExtra (EXTRA_FROM_URI);
			deleteCachedFile (Url);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// start intents are still pending.
		return (START_NOT_STICKY);
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		return (true);
	}

	@Override
	public void onTaskRemoved (Intent intent)
	{
		super.onTaskRemoved (intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returns null when the name is empty or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap (String Filename)
	{
		AudioCacheMap Cache = null;

		if (Filename != null && Filename.length() > 0 && caches != null)
		{
			Cache = caches.get (Filename);
		}

		return (Cache);
	}

	/**
	 * If no map is registered for the file, a new empty map is registered and a load is started,
	 * and the LOADED reply later merges into it. Otherwise the registered map becomes current,
	 * merging in the previous current map when AllowMerge is set.
	 */
	private void switchToFile (String Filename, boolean AllowMerge)
	{
		AudioCacheMap FileCache = getCacheMap (Filename);
		if (FileCache == null)
		{
			cache = new AudioCacheMap (defaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCacheMap (Filename, cache);

			loadFile (Filename);
		}
		else
		{
			FileCache.deleteListener = deleteListener;
			FileCache.statusListener = cacheStatusListener;

			if (AllowMerge)
			{
				if (cache != null && FileCache != cache)
				{
					FileCache.merge (cache);
				}
			}

			cache = FileCache;
		}

		// The name is updated in both branches, so later downloads are tagged with the new file
		// even before its load finishes.
		currentFileName = Filename;
	}

	/**
	 * Stores "notfound_" plus the file name as true in the "AudioCacheService" preferences. apply
	 * writes the value to disk in the background.
	 */
	private static void markNotFound (Context context, String Filename)
	{
		if (Filename != null && Filename.length() > 0)
		{
			SharedPreferences Prefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (Prefs != null)
			{
				SharedPreferences.Editor Prefs_Edit = Prefs.edit();
				if (Prefs_Edit != null)
				{
					Prefs_Edit.putBoolean ("notfound_" + Filename, true);
					Prefs_Edit.apply();
				}
			}
		}
	}

	/**
	 * Returns false for an empty name or when no flag has been stored.
	 */
	private static boolean isNotFound (Context context, String Filename)
	{
		boolean IsNotFound = false;
		if (Filename != null && Filename.length() > 0)
		{
			SharedPreferences Prefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (Prefs != null)
			{
				IsNotFound = Prefs.getBoolean ("notfound_" + Filename, false);
			}
		}

		return (IsNotFound);
	}

	/**
	 * Filename must not be null. The same name does nothing, and the first selection keeps the
	 * items cached so far. Any other switch saves the current file first and then switches without
	 * merging.
	 */
	public void selectFile (String Filename)
	{
		if (Filename.length() > 0)
		{
			if (cache != null)
			{
				if (Filename.equals (currentFileName))
				{
					return;
				}

				if (currentFileName == null || currentFileName.length() <= 0)
				{
					// No file selected yet, so keep what has been cached so far
					switchToFile (Filename, true);
					return;
				}

				saveCurrent();
			}

			// Also reached when cache is null, and then it switches without saving.
			switchToFile (Filename, false);
		}
	}

	/**
	 * A null map removes the entry for that name, and an empty name does nothing. The registry is
	 * created on first use.
	 */
	public static void registerCacheMap (String Filename, AudioCacheMap Cache)
	{
		if (Filename != null && Filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap <String, AudioCacheMap>();
			}

			if (caches != null)
			{
				if (Cache != null)
				{
					caches.put (Filename, Cache);
				}
				else
				{
					caches.remove (Filename);
				}
			}
		}
	}

	/**
	 * Static, so registered maps outlive any single service instance and other components can look
	 * them up by name.
	 */
	private static Map <String, AudioCacheMap> caches;

	/**
	 * Asks AudioCacheLoader to load Filename with MERGE_AND_DELETE set. The loader receiver then
	 * merges the result and deletes the file. Names marked not found and the current file are
	 * skipped.
	 */
	public void mergeAndDelete (String Filename)
	{
		if (Filename.length() > 0)
		{
			if (!isNotFound (this, Filename))
			{
				if (!Filename.equals (currentFileName))
				{
					// Load a cache file and merge it into current cache,
					// deleting it afterwards.

					Intent LoadIntent = new Intent (this, AudioCacheLoader.class);

					LoadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", Filename);
					LoadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", true);

					startService (LoadIntent);
				}
			}
		}
	}

	/**
	 * This and the setters below do nothing once onDestroy has cleared cache.
	 */
	public void setProgress (String Key, int Progress)
	{
		if (cache != null)
		{
			cache.setProgress (Key, Progress);
		}
	}

	public void setProgressWithStatus (String Key, int Progress, CacheItem.CacheState Status)
	{
		if (cache != null)
		{
			cache.setProgressWithStatus (Key, Progress, Status);
		}
	}

	public void setStatus (String Key, CacheItem.CacheState Status)
	{
		if (cache != null)
		{
			cache.setStatus (Key, Status);
		}
	}

	/**
	 * Returns true if the URL is already downloading, if an existing cached file is reused, or if
	 * a download was started. It returns false for an empty URL, a null map or no connection.
	 */
	public boolean startDownload (String Url, boolean Overwrite, boolean AutoPlay, PendingIntent PendingPlayIntent)
	{
		boolean Pending = isPending (Url);
		if (Pending)
		{
			return (true);
		}

		Notification Notification = getNotificationBuilder()
			.setContentText ("")
			.build();

		boolean OK = false;

		if (cache != null)
		{
			if (Url != null && Url.length() > 0)
			{
				// With Overwrite false, an item whose file still exists on disk is set to READY
				// and announced as ALREADY_IN_CACHE, and no download starts.
				if (!Overwrite && cache.hasCachedFile (Url))
				{
					final String Path = cache.getFilePath (Url);

					if (new File (Path).exists())
					{
						cache.setStatus (Url, CacheItem.CacheState.READY);

						broadcastAlreadyInCache (Url, Path);

						return (true);
					}
				}

				// A download starts only when ConnectionState.isReady() returns true. Otherwise
				// nothing is queued and the method returns false.
				if (ConnectionState.isReady())
				{
					cache.setStatus (Url, CacheItem.CacheState.QUEUED);

					File CacheDir = new File (cache.getCacheDir());
					// The result of mkdirs is ignored. An existing directory simply stays as it
					// is.
					CacheDir.mkdirs();

					final String DownloadFileName = cache.generateFileName (Url);
					// The generated name is stored on the item before getFilePath is read for
					// TO_PATH.
					cache.setFileName (Url, DownloadFileName);

					Intent DownloadIntent = new Intent (AudioCacheService.this, FileDownloader.class);

					DownloadIntent.putExtra (EXTRA_FROM_URI, Url);
					DownloadIntent.putExtra (EXTRA_TO_PATH, cache.getFilePath (Url));
					DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.ACCEPT_HEADER", "audio/*");
					DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY", AutoPlay);
					// The downloader echoes this name back. FileDownloaderReceiver compares it
					// with currentFileName to route the reply here or to AudioCacheUpdater.
					DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.AUDIO_CACHE_FILENAME", currentFileName);
					DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.TIMESTAMP", System.currentTimeMillis());

					if (PendingPlayIntent != null)
					{
						DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.AUTOPLAY_INTENT", PendingPlayIntent);
					}

					// The downloader is always told not to overwrite. The Overwrite argument only
					// decides whether the cached-file check above is skipped.
					DownloadIntent.putExtra ("com.mivorio.dev842139.app994095.extra.OVERWRITE", false);

					ArrayList<String> MimeTypes = new ArrayList <String>();
					MimeTypes.add ("text/html");
					// A response of type text/html is listed as unacceptable to the downloader.
					DownloadIntent.putStringArrayListExtra ("com.mivorio.dev842139.app994095.extra.UNACCEPTABLE_MIME_TYPES", MimeTypes);

					// Each started download counts one active download. The count is lowered by the
					// DOWNLOADED, CANCELLED and ERROR replies.
					startForegroundNotification (Notification);

					startService (DownloadIntent);

					OK = true;

					addPendingUrl (Url);
				}
			}
		}

		return (OK);
	}

	/**
	 * Shortcut for a download that neither overwrites nor autoplays.
	 */
	public boolean downloadFile (String Url)
	{
		return (startDownload (Url, false, false, null));
	}

	/**
	 * Sends a cancel only for items that are QUEUED or DOWNLOADING. The count and pending set
	 * change only when the downloader's CANCELLED reply arrives.
	 */
	public void cancelDownload (String Url)
	{
		if (cache != null)
		{
			if (Url != null && Url.length() > 0)
			{
				CacheItem.CacheState Status = cache.getStatus (Url);

				if (Status == CacheItem.CacheState.QUEUED || Status == CacheItem.CacheState.DOWNLOADING) // Is queued or downloading
				{
					Intent CancelIntent = new Intent ("com.mivorio.dev842139.app994095.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					CancelIntent.putExtra (EXTRA_FROM_URI, Url);
					CancelIntent.putExtra ("com.mivorio.dev842139.app994095.extra.TIMESTAMP", System.currentTimeMillis());
					CancelIntent.putExtra ("com.mivorio.dev842139.app994095.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService (CancelIntent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the item has a cached file and the connection is ready, before the
	 * background delete has finished. The callback either resets the item to READY and not
	 * playable, or broadcasts an error.
	 */
	public boolean deleteCachedFile (final String Url)
	{
		boolean OK = false;

		if (cache != null)
		{
			if (Url != null && Url.length() > 0)
			{
				if (ConnectionState.isReady())
				{
					if (cache.hasCachedFile (Url))
					{
						final String Path = cache.getFilePath (Url);

						if (Path != null && Path.length() > 0)
						{
							File f = new File (Path);
							if (f.exists())
							{
								FileDeleteTask DeleteTask = new FileDeleteTask (new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleted (boolean Success)
									{
										if (Success)
										{
											cache.setPlayable (Url, false);
											cache.setStatus (Url, CacheItem.CacheState.READY);

											broadcastDeleted (Url, Path);
										}
										else
										{
											broadcastErrorMessage (Url, getString (R.string.unable_to_delete_file, Path));
										}
									}
								});

								String Files[] = new String[1];
								Files[0] = Path;

								DeleteTask.execute (Files);
							}
							else
							{
								cache.setPlayable (Url, false);
								cache.setStatus (Url, CacheItem.CacheState.READY);
							}
						}

						OK = true;
					}
				}
			}
		}

		return (OK);
	}

	/**
	 * Without a map, CacheItem.empty() is returned, so callers never receive null from this
	 * method.
	 */
	public CacheItem getCacheItem (String Key)
	{
		if (cache != null)
		{
			return (cache.getItem (Key));
		}

		return (CacheItem.empty());
	}

	public boolean isAvailable (String Key)
	{
		if (cache != null)
		{
			return (cache.isAvailable (Key));
		}

		return (false);
	}

	public boolean hasCachedFile (String Key)
	{
		if (cache != null)
		{
			return (cache.hasCachedFile (Key));
		}

		return (false);
	}

	/**
	 * Without a map this and the two getters below return "" rather than null.
	 */
	public String getFilePath (String Key)
	{
		if (cache != null)
		{
			return (cache.getFilePath (Key));
		}

		return ("");
	}

	public String getFileName (String Key)
	{
		if (cache != null)
		{
			return (cache.getFileName (Key));
		}

		return ("");
	}

	public String getCachePath()
	{
		if (cache != null)
		{
			return (cache.getCacheDir());
		}

		return ("");
	}

	public void setPlayable (String Key, boolean Playable)
	{
		if (cache != null)
		{
			cache.setPlayable (Key, Playable);
		}
	}
}

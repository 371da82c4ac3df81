package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started under (AUDIO_CACHE_FILENAME),
 * which need not be AudioCacheService's current file: the entry KEY gets the file at PATH and
 * becomes DOWNLOADED and playable, and the file is saved. The map registered under that name is
 * used, else the file on disk. It reports SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super ("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Started with startForegroundService, so it must enter the foreground on Android O and
		// later. The channel is the one AudioCacheService creates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForeground (R.id.audio_cache_updater_notification, new NotificationCompat.Builder (this, "audio_cache")
				.setSmallIcon (android.R.drawable.stat_notify_sync)
				.build());
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.AUDIO_CACHE_FILENAME");
		final String Key = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.KEY");
		final String Path = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.PATH");
		final File CacheFile = getFileStreamPath (Filename);
		String Action = "com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.ERROR";

		try
		{
			AudioCacheMap Cache = AudioCacheService.getCacheMap (Filename);
			if (Cache == null)
			{
				Cache = CacheFile.exists() ? AudioCacheMap.read (CacheFile, AudioCacheService.defaultCacheSize()) : new AudioCacheMap (AudioCacheService.defaultCacheSize(), null);
			}

			Cache.setFileName (Key, new File (Path).getName());
			Cache.setPlayable (Key, true);
			Cache.setStatus (Key, CacheItem.CacheState.DOWNLOADED);
			Cache.write (CacheFile);
			Action = "com.mivorio.dev842139.app994095.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException: a state name this version does not know.
		}

		Intent Reply = new Intent (Action);
		Reply.addCategory (Intent.CATEGORY_DEFAULT);
		Reply.putExtras (intent);
		LocalBroadcastManager.getInstance (this).sendBroadcast (Reply);
	}
}

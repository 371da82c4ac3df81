package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files, and reports SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super ("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Started with startForegroundService, so it must enter the foreground on Android O and
		// later. The channel is the one AudioCacheService creates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForeground (R.id.audio_cache_saver_notification, new NotificationCompat.Builder (this, "audio_cache")
				.setSmallIcon (android.R.drawable.stat_notify_sync)
				.build());
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
		final AudioCacheMap Cache = AudioCacheService.getCacheMap (Filename);
		String Action = "com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.ERROR";

		if (Cache != null)
		{
			try
			{
				Cache.write (getFileStreamPath (Filename));
				Action = "com.mivorio.dev842139.app994095.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException | JSONException e)
			{
			}
		}

		Intent Reply = new Intent (Action);
		Reply.addCategory (Intent.CATEGORY_DEFAULT);
		Reply.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", Filename);
		LocalBroadcastManager.getInstance (this).sendBroadcast (Reply);
	}
}

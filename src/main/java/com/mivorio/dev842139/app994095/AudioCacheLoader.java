package com.mivorio.dev842139.app994095;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService under that name before it reports LOADED, since AudioCacheService takes the
 * map from there. Otherwise it reports FILE_NOT_FOUND or ERROR. Every report carries FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super ("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		final String Filename = intent.getStringExtra ("com.mivorio.dev842139.app994095.extra.FILENAME");
		final File CacheFile = getFileStreamPath (Filename);
		String Action = "com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.ERROR";

		if (!CacheFile.exists())
		{
			Action = "com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheService.registerCacheMap (Filename, AudioCacheMap.read (CacheFile, AudioCacheService.defaultCacheSize()));
				Action = "com.mivorio.dev842139.app994095.AudioCacheLoader.broadcast.LOADED";
			}
			catch (IOException | JSONException | IllegalArgumentException e)
			{
				// IllegalArgumentException: a state name this version does not know.
			}
		}

		Intent Reply = new Intent (Action);
		Reply.addCategory (Intent.CATEGORY_DEFAULT);
		Reply.putExtra ("com.mivorio.dev842139.app994095.extra.FILENAME", Filename);
		Reply.putExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", intent.getBooleanExtra ("com.mivorio.dev842139.app994095.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance (this).sendBroadcast (Reply);
	}
}

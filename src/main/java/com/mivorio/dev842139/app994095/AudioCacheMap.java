package com.mivorio.dev842139.app994095;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. It holds at most capacity entries: adding one
 * more drops the least recently used entry and deletes its cached file. The saver and loader
 * services use it on their own threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface OnFileDeletedListener
	{
		void onFileDeleted (String Key, String Filename, boolean Success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

	public OnFileDeletedListener deleteListener;
	public ActiveLoader.StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem> (16, 0.75f, true /*accessOrder*/)
	{
		@Override
		protected boolean removeEldestEntry (Map.Entry<String, CacheItem> Eldest)
		{
			if (size() > capacity)
			{
				deleteCachedFile (Eldest.getKey(), Eldest.getValue());
				return (true);
			}

			return (false);
		}
	};

	public AudioCacheMap (int Capacity, OnFileDeletedListener Listener)
	{
		capacity = Capacity;
		deleteListener = Listener;
	}

	private void deleteCachedFile (String Key, CacheItem Item)
	{
		if (Item.fileName.length() > 0)
		{
			File f = new File (getCacheDir(), Item.fileName);
			if (f.exists())
			{
				boolean Success = f.delete();

				if (deleteListener != null)
				{
					deleteListener.onFileDeleted (Key, f.getAbsolutePath(), Success);
				}
			}
		}
	}

	/**
	 * The entries of Other are added, replacing entries of the same URL.
	 */
	public void merge (AudioCacheMap Other)
	{
		Map<String, CacheItem> OtherItems;

		synchronized (Other)
		{
			OtherItems = new LinkedHashMap<String, CacheItem> (Other.items);
		}

		synchronized (this)
		{
			items.putAll (OtherItems);
		}
	}

	public synchronized boolean isAvailable (String Key)
	{
		return (items.containsKey (Key));
	}

	/**
	 * Missing entries are added by every setter.
	 */
	private CacheItem obtain (String Key)
	{
		CacheItem Item = items.get (Key);

		if (Item == null)
		{
			Item = new CacheItem();
			items.put (Key, Item);
		}

		return (Item);
	}

	/**
	 * Every call is reported to statusListener, outside the lock.
	 */
	public void setStatus (String Key, CacheItem.CacheState Status)
	{
		synchronized (this)
		{
			obtain (Key).state = Status;
		}

		if (statusListener != null)
		{
			statusListener.onStatusChanged (Key, Status);
		}
	}

	public synchronized CacheItem.CacheState getStatus (String Key)
	{
		CacheItem Item = items.get (Key);

		return (Item != null ? Item.state : CacheItem.CacheState.NONE);
	}

	public synchronized void setPlayable (String Key, boolean Playable)
	{
		obtain (Key).playable = Playable;
	}

	public synchronized void setProgress (String Key, int Progress)
	{
		obtain (Key).progress = Progress;
	}

	public void setProgressWithStatus (String Key, int Progress, CacheItem.CacheState Status)
	{
		setProgress (Key, Progress);
		setStatus (Key, Status);
	}

	/**
	 * True when the entry names a file; the file itself may be gone.
	 */
	public synchronized boolean hasCachedFile (String Key)
	{
		CacheItem Item = items.get (Key);

		return (Item != null && Item.fileName.length() > 0);
	}

	/**
	 * The full path of the entry's file, or "" without one.
	 */
	public String getFilePath (String Key)
	{
		String Name = getFileName (Key);

		return (Name.length() > 0 ? new File (getCacheDir(), Name).getAbsolutePath() : "");
	}

	public synchronized String getFileName (String Key)
	{
		CacheItem Item = items.get (Key);

		return (Item != null ? Item.fileName : "");
	}

	/**
	 * The folder in the app's private files that holds the downloaded files.
	 */
	public String getCacheDir()
	{
		Context context = MivorioApplication.getAppContext();

		return (context != null ? new File (context.getFilesDir(), "audio_cache").getAbsolutePath() : "");
	}

	/**
	 * The URL's last path segment keeps the file type, and the URL's hash keeps the names of
	 * different URLs with the same last segment apart.
	 */
	public String generateFileName (String Url)
	{
		String Name = Url;
		int End = Name.indexOf ('?');
		if (End >= 0)
		{
			Name = Name.substring (0, End);
		}
		Name = Name.substring (Name.lastIndexOf ('/') + 1).replaceAll ("[^A-Za-z0-9._-]", "_");
		if (Name.length() > 64)
		{
			Name = Name.substring (Name.length() - 64);
		}

		return (Integer.toHexString (Url.hashCode()) + "_" + Name);
	}

	public synchronized void setFileName (String Url, String Name)
	{
		obtain (Url).fileName = Name;
	}

	public synchronized CacheItem getItem (String Key)
	{
		CacheItem Item = items.get (Key);

		return (Item != null ? Item : CacheItem.empty());
	}

	/**
	 * Reads a map written by write. Its listeners are left unset.
	 */
	static AudioCacheMap read (File CacheFile, int Capacity) throws IOException, JSONException
	{
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		InputStream In = new FileInputStream (CacheFile);
		try
		{
			byte[] Buffer = new byte[8192];
			int Count;
			while ((Count = In.read (Buffer)) != -1)
			{
				Bytes.write (Buffer, 0, Count);
			}
		}
		finally
		{
			In.close();
		}

		AudioCacheMap Cache = new AudioCacheMap (Capacity, null);
		JSONArray Items = new JSONObject (Bytes.toString ("UTF-8")).getJSONArray ("items");

		for (int i = 0; i < Items.length(); i++)
		{
			JSONObject Json = Items.getJSONObject (i);
			CacheItem Item = new CacheItem();

			Item.state = CacheItem.CacheState.valueOf (Json.getString ("state"));
			Item.playable = Json.getBoolean ("playable");
			Item.fileName = Json.getString ("fileName");
			Item.progress = Json.getInt ("progress");
			Cache.items.put (Json.getString ("key"), Item);
		}

		return (Cache);
	}

	/**
	 * Writes a temporary file first and renames it over CacheFile, so a failed write leaves the
	 * previous file whole.
	 */
	void write (File CacheFile) throws IOException, JSONException
	{
		JSONArray Items = new JSONArray();

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> Entry : items.entrySet())
			{
				CacheItem Item = Entry.getValue();
				JSONObject Json = new JSONObject();

				Json.put ("key", Entry.getKey());
				Json.put ("state", Item.state.name());
				Json.put ("playable", Item.playable);
				Json.put ("fileName", Item.fileName);
				Json.put ("progress", Item.progress);
				Items.put (Json);
			}
		}

		File TempFile = new File (CacheFile.getPath() + ".tmp");
		OutputStream Out = new FileOutputStream (TempFile);
		try
		{
			Out.write (new JSONObject().put ("items", Items).toString().getBytes ("UTF-8"));
		}
		finally
		{
			Out.close();
		}

		if (!TempFile.renameTo (CacheFile))
		{
			TempFile.delete();
			throw new IOException ("Unable to rename " + TempFile + " to " + CacheFile);
		}
	}
}

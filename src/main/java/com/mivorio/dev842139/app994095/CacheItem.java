package com.mivorio.dev842139.app994095;

/**
 * One entry of an AudioCacheMap: the download state of a URL, whether its cached file may be
 * played, the file's name inside the cache folder and the playback position kept for it.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean playable;
	public String fileName = "";
	public int progress;

	/**
	 * A new item each time, so a caller that changes it changes no other.
	 */
	public static CacheItem empty()
	{
		return (new CacheItem());
	}
}

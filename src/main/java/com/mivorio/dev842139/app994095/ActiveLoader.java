package com.mivorio.dev842139.app994095;

/**
 * Implemented by the service that keeps the audio cache.
 */
public interface ActiveLoader
{
	interface StatusListener
	{
		void onStatusChanged (String Key, CacheItem.CacheState Status);
	}
}

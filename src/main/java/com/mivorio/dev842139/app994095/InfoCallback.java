package com.mivorio.dev842139.app994095;

/**
 * Receives the result of AssetInfoTask and CacheTask on the main thread.
 */
public interface InfoCallback {
    /** trackInfo is null when the track has no tags or cannot be read. */
    void onTrackInfo(TrackInfo trackInfo);
}

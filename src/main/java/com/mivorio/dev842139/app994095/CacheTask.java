package com.mivorio.dev842139.app994095;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a cached track (a file path) or of a remote one (its URL).
 */
public class CacheTask extends InfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public CacheTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is opened by this process; a URL is read by the platform's media server.
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing, unreachable or not a media file: no tags.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}

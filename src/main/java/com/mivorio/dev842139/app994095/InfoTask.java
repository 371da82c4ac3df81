package com.mivorio.dev842139.app994095;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info lookups, so that a page holds and cancels whichever one runs through
 * one field. Results reach the listener in onPostExecute, on the main thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the track the retriever has been set to. Null when the track has none of
     * title, artist, album and year.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Receives the result of a stream info fetch for one item. On success it passes the item and the
 * fetched ShoutcastInfo to Audio551915.showTrackInfo, and on some errors it records the failing
 * url in the activity's lastBadHtml.
 */
package com.mivorio.dev842139.app994095;

final class Audio551915StreamInfoListener implements InfoFetcher.TrackLoadListener {
    final Audio551915 activity;
    final AudioItem item;
    
    Audio551915StreamInfoListener(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        activity = audio551915;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo track) {
        Audio551915.showTrackInfo(activity, item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the url in lastBadHtml; any other code is ignored.
        if (code == InfoFetcher.ERROR_UNREADABLE
                || code == InfoFetcher.ERROR_NO_STATUS_PAGE) {
            // Replaces any url stored by an earlier error, so only the latest one is kept.
            activity.lastBadHtml = url;
        }
    }
};

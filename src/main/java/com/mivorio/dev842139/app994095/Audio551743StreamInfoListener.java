/*
 * Hands the result of one stream info lookup back to its Audio551743 page: found info goes to
 * showTrackInfo together with the item the lookup was made for, and a failing url may be kept in
 * the page's lastBadHtml.
 */
package com.mivorio.dev842139.app994095;

final class Audio551743StreamInfoListener implements InfoFetcher.TrackLoadListener {
    final AudioItem item;
    final Audio551743 activity;

    Audio551743StreamInfoListener(Audio551743 audio551743, AudioItem audioItem) {
        this.activity = audio551743;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_UNREADABLE and ERROR_NO_STATUS_PAGE keep the url, and other codes are ignored.
        if (code == InfoFetcher.ERROR_UNREADABLE || code == InfoFetcher.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }
}

package com.mivorio.dev842139.app994095;

/**
 * Forwards track info for the captured item to the activity.
 */
final class Audio551743$16 implements InfoFetcher.TrackLoadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio551743 activity;

    Audio551743$16(Audio551743 audio551743, AudioItem audioItem) {
        this.activity = audio551743;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the error text, and other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}

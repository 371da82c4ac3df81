/*
 * Receives the result of a track info lookup for one item. It fills the activity's track info
 * fields from the result and the item, then swaps the loading dialog for the HTML info dialog.
 */
package com.mivorio.dev842139.app994095;

final class Audio551743InfoListener implements InfoCallback {
    final AudioItem item;
    final Audio551743 activity;

    Audio551743InfoListener(Audio551743 audio551743, AudioItem audioItem) {
        this.activity = audio551743;
        this.item = audioItem;
    }

    /**
     * Replaces DIALOG_LOADING_INFO with DIALOG_HTML_INFO showing the item's details.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        this.activity.removeDialog(Audio551743.DIALOG_LOADING_INFO);
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with title and description only and the other
        // fields blank.
        if (trackDetails != null) {
            this.activity.trackInfoArtist = trackDetails.artist;
            this.activity.trackInfoAlbum = trackDetails.album;
            this.activity.trackInfoYear = trackDetails.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both paths, since the lookup result never fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The flag is set before DIALOG_HTML_INFO opens.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(Audio551743.DIALOG_HTML_INFO);
    }
}

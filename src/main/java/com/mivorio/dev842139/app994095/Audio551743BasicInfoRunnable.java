/*
 * Shows the track info dialog for an item from the item's own title and description only. It
 * closes the loading dialog, and artist, album, year and shoutcast go out blank.
 */
package com.mivorio.dev842139.app994095;

final class Audio551743BasicInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio551743 activity;

    Audio551743BasicInfoRunnable(Audio551743 audio551743, AudioItem audioItem) {
        this.activity = audio551743;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio551743.DIALOG_LOADING_INFO);
        this.activity.clearTrackInfoRequest();
        // Unlike the details callback, this resets the scroll before the fields are filled.
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        // These fields stay blank so that values from an earlier detailed lookup are not shown for
        // this item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio551743.DIALOG_HTML_INFO);
    }
}

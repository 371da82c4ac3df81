package com.mivorio.dev842139.app994095;

final class Audio551743$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio551743 activity;

    Audio551743$18(Audio551743 audio551743, AudioItem audioItem) {
        this.activity = audio551743;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        // Unlike the details callback, this resets the scroll before the fields are filled.
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        // Only title and description are known here, so the other fields are blanked.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

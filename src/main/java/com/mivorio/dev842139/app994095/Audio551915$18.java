package com.mivorio.dev842139.app994095;

final class Audio551915$18 implements Runnable {
    final Audio551915 this$0;
    final AudioItem item;

    Audio551915$18(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        this$0 = audio551915;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback display: only the item's title and description are shown.
        this$0.removeDialog(3);
        Audio551915.clearTrackInfo(this$0);
        Audio551915.prepareTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared to empty strings.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        
        this$0.showingTrackInfo = true;
        
        this$0.showDialog(2);
    }
};

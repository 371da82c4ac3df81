package com.mivorio.dev842139.app994095;

final class Audio551915$17 implements InfoCallback {
    final Audio551915 this$0;
    final AudioItem item;

    Audio551915$17(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        this$0 = audio551915;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Title and description always come from the item.
        this$0.removeDialog(3);
        Audio551915.clearTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        
        this$0.showingTrackInfo = true;
    
        // Runs after the fields are filled.
        Audio551915.prepareTrackInfo(this$0);
        this$0.showDialog(2);
    }
};

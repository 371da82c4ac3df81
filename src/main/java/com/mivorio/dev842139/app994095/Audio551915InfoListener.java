/*
 * Takes the result of a track info request for one item and shows it in DIALOG_HTML_INFO. It
 * closes the loading dialog and fills the activity's track info fields from the item and the
 * result. It then marks the info as showing and opens the dialog.
 */
package com.mivorio.dev842139.app994095;

final class Audio551915InfoListener implements InfoCallback {
    final Audio551915 activity;
    final AudioItem item;

    Audio551915InfoListener(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        activity = audio551915;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio551915.DIALOG_LOADING_INFO);
        Audio551915.clearTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // A null info gives blank artist, album and year, the same fields
        // Audio551915BasicInfoRunnable fills.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // TrackInfo does not fill this field here, so it is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.showingTrackInfo = true;
    
        // Runs after the fields are filled.
        Audio551915.resetTrackInfoScroll(activity);
        activity.showDialog(Audio551915.DIALOG_HTML_INFO);
    }
};

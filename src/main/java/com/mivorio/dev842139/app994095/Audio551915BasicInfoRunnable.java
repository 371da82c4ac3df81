/*
 * Shows DIALOG_HTML_INFO with only the item's own title and description. It closes the loading
 * dialog, fills the activity's track info fields, marks the info as showing and then opens the
 * dialog.
 */
package com.mivorio.dev842139.app994095;

final class Audio551915BasicInfoRunnable implements Runnable {
    final Audio551915 activity;
    final AudioItem item;

    Audio551915BasicInfoRunnable(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        activity = audio551915;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio551915.DIALOG_LOADING_INFO);
        Audio551915.clearTrackInfoRequest(activity);
        Audio551915.resetTrackInfoScroll(activity);
        activity.trackInfoTitle = item.title;
        // These fields get blanks rather than nulls, so values left from an earlier track do not
        // remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(Audio551915.DIALOG_HTML_INFO);
    }
};

/*
 * Receives a TrackInfo result for one AudioItem of an Audio551907 activity. onTrackInfo closes
 * dialog 3 and clears the pending task and item. It then fills the activity's trackInfo fields,
 * taking title and description from the item and tags from the result. Finally it opens dialog 2,
 * which reads those fields.
 */
package com.mivorio.dev842139.app994095;

final class Audio551907InfoListener implements InfoCallback
{
	final Audio551907 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year so values from an earlier track don't remain
		// in the dialog.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// This source has no stream status, so the shoutcast section is always blanked and hidden.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
	}

	Audio551907InfoListener(Audio551907 audio551907, AudioItem audioItem) {
		this.activity = audio551907;
		this.item = audioItem;
	}
}

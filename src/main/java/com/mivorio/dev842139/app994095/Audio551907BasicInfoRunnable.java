/*
 * Shows the basic track-info dialog for one audio item: it removes dialog 3, clears the pending
 * info-fetch state, fills the activity's track-info fields and then calls showDialog(2).
 */
package com.mivorio.dev842139.app994095;

final class Audio551907BasicInfoRunnable implements Runnable
{
	final Audio551907 activity;
	final AudioItem item;

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoScrollY = 0;
		// The fields are set before showDialog(2), whose onPrepareDialog fills the views from them.
		this.activity.trackInfoTitle = this.item.title;
		// Only the title and description come from the item; the other fields are blanked so
		// values from a previous track are not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	Audio551907BasicInfoRunnable(Audio551907 audio551907, AudioItem audioItem) {
		this.activity = audio551907;
		this.item = audioItem;
	}
}

/*
 * Fills the track-info fields of the given Audio551903 from the item's title and description. It
 * blanks the artist, album, year and stream fields, zeroes the scroll position, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev842139.app994095;

final class Audio551903ResetRunnable implements Runnable {
	final Audio551903 audio;
	final AudioItem item;
	
	Audio551903ResetRunnable(Audio551903 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

package com.mivorio.dev842139.app994095;

final class Audio551903InfoListener implements InfoCallback {
	final Audio551903 audio;
	final AudioItem item;
	
	Audio551903InfoListener(Audio551903 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio551903.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and genre so no values from an earlier track
		// remain. The comment is always cleared.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoGenre = trackInfo.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		Audio551903.access$5100(audio);
		audio.trackInfoChanged = true;
		Audio551903.access$5500(audio);
		audio.showDialog(2);
	}
}

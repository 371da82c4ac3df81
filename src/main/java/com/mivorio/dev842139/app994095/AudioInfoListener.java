package com.mivorio.dev842139.app994095;

// Fills in the info dialog fields from the retrieved track info and shows the dialog.
final class AudioInfoListener implements InfoCallback {
	final Audio551900 audio;
	final AudioItem item;

	AudioInfoListener(Audio551900 audio, AudioItem selectedTrack) {
		item = selectedTrack;
		this.audio = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The finished lookup is dropped before the
		// fields are filled.
		audio.removeDialog(3);
		audio.setNullMediaPlayer();
		audio.infoTitle = item.title;

		if (trackInfo != null) {
			audio.infoTrackTitle = trackInfo.title;
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
		} else {
			// With no track info, these are empty strings rather than null, and old values are
			// cleared.
			audio.infoTrackTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}

		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.infoDialogRequested = true;
		audio.prepareMediaPlayer();
		audio.showDialog(2);
	}
}

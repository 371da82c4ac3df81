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
		// DIALOG_LOADING_INFO is removed before DIALOG_HTML_INFO is shown. The finished lookup is
		// dropped before the fields are filled.
		audio.removeDialog(Audio551900.DIALOG_LOADING_INFO);
		audio.clearTrackInfoRequest();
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

		audio.trackInfoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoDialogRequested = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(Audio551900.DIALOG_HTML_INFO);
	}
}

package com.mivorio.dev842139.app994095;

// Receives the track info lookup result for the selected item.
final class AudioTrackListener implements InfoFetcher.TrackLoadListener {
	final Audio551900 audio;
	final AudioItem item;

	AudioTrackListener(Audio551900 audio, AudioItem selectedTrack) {
		item = selectedTrack;
		this.audio = audio;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_UNREADABLE and ERROR_NO_STATUS_PAGE store the url; any other code is dropped.
		if (code == InfoFetcher.ERROR_UNREADABLE)
			audio.lastBadHtml = url;
		else if (code == InfoFetcher.ERROR_NO_STATUS_PAGE)
			audio.lastBadHtml = url;
	}
}

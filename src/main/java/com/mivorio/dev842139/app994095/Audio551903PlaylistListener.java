package com.mivorio.dev842139.app994095;

final class Audio551903PlaylistListener implements InfoFetcher.TrackLoadListener {
	final Audio551903 audio;
	final AudioItem item;
	
	Audio551903PlaylistListener(Audio551903 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only ERROR_UNREADABLE and ERROR_NO_STATUS_PAGE record the failing url on audio; every
		// other code is ignored.
		if (code == InfoFetcher.ERROR_UNREADABLE || code == InfoFetcher.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = url;
		}
	}
}

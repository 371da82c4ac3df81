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
	public final void onError(String name, int errorCode) {
		// Only error codes -3 and -1 record the failing name on audio; every other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = name;
		}
	}
}

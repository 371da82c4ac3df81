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
		audio.setNowPlaying(item, shoutcastInfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message; any other code is dropped.
		if (i == -3)
			audio.infoErrorMessage = s;
		else if (i == -1)
			audio.infoErrorMessage = s;
	}
}

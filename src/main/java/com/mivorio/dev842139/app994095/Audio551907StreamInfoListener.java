package com.mivorio.dev842139.app994095;

final class Audio551907StreamInfoListener implements InfoFetcher.TrackLoadListener
{
	final Audio551907 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two status codes keep the stream's URL on lastBadHtml, so it is not fetched
		// again; other errors are dropped.
		if (code == InfoFetcher.ERROR_UNREADABLE || code == InfoFetcher.ERROR_NO_STATUS_PAGE) {
			this.activity.lastBadHtml = url;
		}
	}

	Audio551907StreamInfoListener(Audio551907 audio551907, AudioItem audioItem) {
		this.activity = audio551907;
		this.item = audioItem;
	}
}

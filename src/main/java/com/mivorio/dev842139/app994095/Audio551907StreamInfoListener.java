package com.mivorio.dev842139.app994095;

final class Audio551907$16 implements InfoFetcher.TrackLoadListener
{
	final /* synthetic */ Audio551907 this$0;
	final /* synthetic */ AudioItem val$item;

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only these two status codes keep the stream's URL on lastBadHtml, so it is not fetched
		// again; other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = url;
		}
	}

	Audio551907$16(Audio551907 audio551907, AudioItem audioItem) {
		this.this$0 = audio551907;
		this.val$item = audioItem;
	}
}

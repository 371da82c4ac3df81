package com.mivorio.dev842139.app994095;

final class Audio551907$16 implements InfoFetcher.TrackLoadListener
{
	final /* synthetic */ Audio551907 this$0;
	final /* synthetic */ AudioItem val$item;

	@Override
	public final void onShoutcastLoaded(ShoutcastInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onLoadError(String html, int statusCode) {
		// Only these two status codes keep the returned HTML on lastBadHtml; other errors are
		// dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}

	Audio551907$16(Audio551907 audio551907, AudioItem audioItem) {
		this.this$0 = audio551907;
		this.val$item = audioItem;
	}
}

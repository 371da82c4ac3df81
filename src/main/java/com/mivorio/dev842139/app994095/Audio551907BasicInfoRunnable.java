package com.mivorio.dev842139.app994095;

final class Audio551907$18 implements Runnable
{
	final /* synthetic */ Audio551907 this$0;
	final /* synthetic */ AudioItem val$item;

	@Override
	public final void run() {
		// Same display as a received result, but filled only from the item, with every info field
		// blanked.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoScrollY = 0;
		// The fields are set before showDialog(2), whose onPrepareDialog fills the views from them.
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	Audio551907$18(Audio551907 audio551907, AudioItem audioItem) {
		this.this$0 = audio551907;
		this.val$item = audioItem;
	}
}

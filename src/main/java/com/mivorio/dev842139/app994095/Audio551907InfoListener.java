package com.mivorio.dev842139.app994095;

final class Audio551907$17 implements InfoCallback
{
	final /* synthetic */ Audio551907 this$0;
	final /* synthetic */ AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result blanks artist, album and year so values from an earlier track don't remain
		// in the dialog.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
	}

	Audio551907$17(Audio551907 audio551907, AudioItem audioItem) {
		this.this$0 = audio551907;
		this.val$item = audioItem;
	}
}

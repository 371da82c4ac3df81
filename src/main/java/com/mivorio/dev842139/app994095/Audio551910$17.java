package com.mivorio.dev842139.app994095;

final class Audio551910$17
  implements InfoCallback
{
  final Audio551910 this$0;
  final AudioItem val$item;

  Audio551910$17(Audio551910 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackDetails)
  {
    // Title and description come from the item. Artist, album and year come from trackDetails, or
    // are blank when it is null.
    this.this$0.removeDialog(3);
    this.this$0.pendingLoadTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackDetails != null)
    {
      this.this$0.trackInfoArtist = trackDetails.artist;
      this.this$0.trackInfoAlbum = trackDetails.album;
      this.this$0.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    // A new item's info opens scrolled to the top.
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
  }
}

package com.mivorio.dev842139.app994095;

final class Audio551910$17
  implements InfoListener
{
  final Audio551910 this$0;
  final AudioItem val$item;

  Audio551910$17(Audio551910 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onInfoLoaded(TrackDetails trackDetails)
  {
    // Title and description come from the item. Artist, album and year come from trackDetails, or
    // are blank when it is null.
    this.this$0.removeDialog(3);
    this.this$0.dismissTrackInfoLoading();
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
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    // Runs after the views are updated and before dialog 2 is shown.
    this.this$0.clearTrackInfoState();
    this.this$0.showDialog(2);
  }
}

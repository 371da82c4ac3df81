package com.mivorio.dev842139.app994095;

final class Audio551898InfoListener
  implements InfoCallback
{
  final Audio551898 owner;
  final AudioItem item;

  Audio551898InfoListener(Audio551898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and drops the finished lookup before filling in the track info.
    this.owner.removeDialog(3);
    this.owner.pendingTrackItem = null;
    this.owner.infoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are cleared so values from an earlier track do
    // not show.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The fields are set before the dialog's scroll offset is reset and dialog 2 is shown.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

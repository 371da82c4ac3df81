/*
 * Takes the track details found for one AudioItem and hands them to the Audio551910 activity. It
 * removes dialog 3 and clears the activity's pending load task and item. It copies the item's
 * title and description, plus the artist, album and year from the result, using empty strings for
 * all three when the result is null. It then blanks the shoutcast text, marks the info as showing,
 * and shows dialog 2.
 */
package com.mivorio.dev842139.app994095;

final class Audio551910InfoListener
  implements InfoCallback
{
  final Audio551910 activity;
  final AudioItem item;

  Audio551910InfoListener(Audio551910 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackDetails)
  {
    this.activity.removeDialog(3);
    this.activity.pendingLoadTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackDetails != null)
    {
      this.activity.trackInfoArtist = trackDetails.artist;
      this.activity.trackInfoAlbum = trackDetails.album;
      this.activity.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    // A new item's info opens scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}

/*
 * Shows the Audio551910 track-info dialog from an AudioItem alone. run closes dialog 3, clears the
 * pending task and item, and blanks the artist, album, year and shoutcast fields. It then opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev842139.app994095;

final class Audio551910BasicInfoRunnable
  implements Runnable
{
  final Audio551910 activity;
  final AudioItem item;

  Audio551910BasicInfoRunnable(Audio551910 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingLoadTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

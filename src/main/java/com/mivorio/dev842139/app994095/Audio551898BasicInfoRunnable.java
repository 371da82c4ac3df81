/*
 * Closes dialog 3, clears the pending lookup, fills the owner's track info from the item alone
 * (title and description kept, artist, album, year and shoutcast blanked), resets the scroll
 * offset and shows dialog 2.
 */
package com.mivorio.dev842139.app994095;

final class Audio551898BasicInfoRunnable
  implements Runnable
{
  final Audio551898 owner;
  final AudioItem item;

  Audio551898BasicInfoRunnable(Audio551898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTrackItem = null;
    this.owner.infoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

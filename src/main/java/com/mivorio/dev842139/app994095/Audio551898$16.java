package com.mivorio.dev842139.app994095;

final class Audio551898$16
  implements InfoFetcher.TrackLoadListener
{
  final Audio551898 owner;
  final AudioItem item;

  Audio551898$16(Audio551898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = text;
  }
}

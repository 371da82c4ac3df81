package com.mivorio.dev842139.app994095;

final class Audio551898StreamInfoListener
  implements InfoFetcher.TrackLoadListener
{
  final Audio551898 owner;
  final AudioItem item;

  Audio551898StreamInfoListener(Audio551898 owner, AudioItem item)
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
  public final void onError(String url, int code)
  {
    // Only these two codes keep the url in lastBadHtml. Other codes are ignored.
    if ((code == InfoFetcher.ERROR_UNREADABLE) || (code == InfoFetcher.ERROR_NO_STATUS_PAGE))
      this.owner.lastBadHtml = url;
  }
}

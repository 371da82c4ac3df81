package com.mivorio.dev842139.app994095;

final class Audio551910StreamInfoListener
  implements InfoFetcher.TrackLoadListener
{
  final Audio551910 activity;
  final AudioItem item;

  Audio551910StreamInfoListener(Audio551910 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_UNREADABLE and ERROR_NO_STATUS_PAGE keep the url as lastBadHtml on the activity.
    // Every other code is ignored.
    if ((code == InfoFetcher.ERROR_UNREADABLE) || (code == InfoFetcher.ERROR_NO_STATUS_PAGE))
    {
      this.activity.lastBadHtml = url;
      return;
    }
  }
}

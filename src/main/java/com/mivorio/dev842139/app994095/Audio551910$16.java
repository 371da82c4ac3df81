package com.mivorio.dev842139.app994095;

final class Audio551910$16
  implements InfoFetcher.TrackLoadListener
{
  final Audio551910 this$0;
  final AudioItem val$item;

  Audio551910$16(Audio551910 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML as lastBadHtml on the owner. Every other code is ignored.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = html;
      return;
    }
  }
}

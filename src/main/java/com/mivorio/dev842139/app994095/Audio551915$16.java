package com.mivorio.dev842139.app994095;

final class Audio551915$16 implements InfoFetcher.TrackLoadListener {
    final Audio551915 this$0;
    final AudioItem item;
    
    Audio551915$16(Audio551915 audio551915, AudioItem audioitem) {
        super ();
        this$0 = audio551915;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo track) {
        Audio551915.showTrackInfo(this$0, item, track);
    }

    @Override
    public final void onError(String badHtml, int badHtmlEncoding) {
        // Only codes -3 and -1 keep the rejected HTML in lastBadHtml; any other code is ignored.
        if (badHtmlEncoding == -3
                || badHtmlEncoding == -1) {
            this$0.lastBadHtml = badHtml;
        }
    }
};

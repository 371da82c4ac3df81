package com.mivorio.dev842139.app994095;

import android.content.Context;

/**
 * The pages' playback settings.
 */
public class PodcastPreferences {

    /** Streaming is the only way of playing, so there is no setting to read. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

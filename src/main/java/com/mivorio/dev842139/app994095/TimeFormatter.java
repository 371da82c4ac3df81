package com.mivorio.dev842139.app994095;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

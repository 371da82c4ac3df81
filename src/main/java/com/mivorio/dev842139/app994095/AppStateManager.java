package com.mivorio.dev842139.app994095;

import android.content.Context;

/**
 * Knows whether the app has a started activity, as MivorioApplication reports it.
 */
public class AppStateManager {
    static boolean inForeground;

    public static void onForeground() {
        inForeground = true;
    }

    public static void onBackground(Context context) {
        inForeground = false;
    }
}

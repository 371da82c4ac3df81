package com.mivorio.dev842139.app994095;

/**
 * Stand-in for the ad service's helper, which is not rebuilt: it loads and shows no ad.
 */
public class AdHelper {
    public static void initialize() {
    }

    public static void setAdsVisible(boolean visible) {
    }

    /** The audio pages' content-ad step. */
    public static void load() {
    }

    /** The audio pages' onRestart step. */
    public static void resume() {
    }
}

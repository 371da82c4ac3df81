package com.mivorio.dev842139.app994095;

/**
 * Stand-in for the ad service's settings, which is not rebuilt: no ad and no ad layout.
 */
public class AdConfig {
    public static class Limits {
        public static int maxAdCount = 0;
    }

    public static class AdLayoutIds {
        public static int layoutId = 0;
    }
}

package com.mivorio.dev842139.app994095;

/**
 * Stand-in for the ad service's loader, which is not rebuilt: it loads no ad.
 */
public class AdLoader {
    public static void load(boolean show) {
    }
}

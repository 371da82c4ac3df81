package com.mivorio.dev842139.app994095;

/**
 * Sets up the app's configuration at start; the app has none beyond its resources.
 */
public class ConfigInitializer {
    public static void initialize() {
    }
}

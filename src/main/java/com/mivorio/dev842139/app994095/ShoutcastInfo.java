package com.mivorio.dev842139.app994095;

/**
 * The status of a live stream's server, as its status page (/7.html) gives it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source, that is while it is online. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one "no status" instance: callers compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null, empty when the server names no song. */
    public String getCurrentSong() {
        return currentSong;
    }
}

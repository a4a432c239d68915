/*
 * The figures are public and filled in by the lookup tasks after construction; only the song is
 * fixed when the object is made.
 */
package com.lordezo.almoulik;

/**
 * What a track info lookup found: a live stream's station figures, or a file's bitrate, and the
 * current song. {@link #empty()} is the one "nothing found" result, compared by identity.
 */
class StreamInfo {
    /**
     * The one empty result has an empty song and zero figures; writing a figure on it would change
     * every empty result.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Non-zero while the station is on the air. */
    public int status;
    public int currentListeners;
    /**
     * StreamInfoTask sets this to the same figure as maxListeners.
     */
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String currentSong;

    StreamInfo(String currentSong) {
        this.currentSong = currentSong;
    }

    String getCurrentSong() {
        return currentSong;
    }

    static StreamInfo empty() {
        return EMPTY;
    }
}

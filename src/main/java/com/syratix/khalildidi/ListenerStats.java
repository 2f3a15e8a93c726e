/*
 * Immutable value holder: the constructor fills every field once, and empty() hands out one shared
 * all-zero instance with an empty song.
 */
package com.syratix.khalildidi;

/**
 * Listener statistics of a SHOUTcast server, as its 7.html page reports them.
 */
public class ListenerStats {
    /**
     * Built once; a separately constructed stats object with the same zeros is a different
     * reference and does not count as empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source connected (online). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Private and read through getCurrentSong, unlike the numeric fields.
     */
    private final String currentSong;

    public ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one "no statistics" instance; callers compare against it by reference.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title the server is playing, "" when it names none. */
    public String getCurrentSong() {
        return currentSong;
    }
}

package com.syratix.khalildidi;

/**
 * How an episode that is not in the cache is played; the settings store one of these names
 * under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    /** Streams the episode from its uri. */
    STREAM,
    /** Downloads the episode into the cache and plays it when the download completes. */
    DOWNLOAD
}

/*
 * Two lookups keyed by audio URI, with the same signatures as AudioCacheMap's getStatus and
 * getProgress, which answer NONE and -1 for an untracked URI.
 */
package com.syratix.khalildidi;

/**
 * The read side of the audio cache that the track list shows: each URI's state and saved play
 * position.
 */
public interface AudioCacheApi {

    CacheItem.CacheStatus getStatus(String key);

    /** The saved play position in milliseconds; negative when none is saved. */
    int getProgress(String key);
}

/*
 * Callback for changes in the cache status of a URI, reported by that URI as the key.
 */
package com.syratix.khalildidi;

/**
 * Told each time the audio cache sets the state of a URI.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

/*
 * Holds the cache record of one audio URI as plain public fields, with CacheStatus mapping each
 * state to a string resource that getLabel resolves through a Context. empty() gives a fresh
 * record with the defaults, and copy() gives a field-by-field duplicate that can be changed
 * without touching the original.
 */
package com.syratix.khalildidi;

import android.content.Context;

/**
 * What the audio cache knows about one audio URI: its state, the saved play position, and the
 * downloaded file, if any.
 */
public class CacheItem {

    /** The cache state of an audio URI, with the label shown for it on the episode screen. */
    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * The string resource id of the label; getLabel needs a Context because the resource is
         * looked up at call time, so the text follows the device language.
         */
        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** True while the downloaded file is on storage and belongs to the cache. */
    public boolean keep;
    /** The downloaded file's name in the cache directory, "" when there is none. */
    public String localName = "";
    /** The downloaded file's full path, "" when there is none. */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The saved play position in milliseconds; negative when none is saved. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Package-private; the String fields are immutable, so sharing them with the copy is enough.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.localName = localName;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}

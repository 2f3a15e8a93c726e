/*
 * Names the stages of the playlist manager's three requests. Load, expand and save each have a
 * working state and a failure state, and load and expand can also be cancelled. FRESH, STALE and
 * NOT_FOUND are the possible outcomes of a load.
 */
package com.syratix.khalildidi;

/**
 * Where the playlist manager's last load, expand or save request stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the maximum age asked for. */
    FRESH,
    /** The saved file is older than the maximum age, or dated in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

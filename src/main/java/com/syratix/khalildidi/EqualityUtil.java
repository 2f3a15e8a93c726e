/*
 * Compares two references where either may be null, as Playlist does for uris and ids.
 */
package com.syratix.khalildidi;

/**
 * Null-safe comparison of two values.
 */
public final class EqualityUtil {

    private EqualityUtil() {
    }

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

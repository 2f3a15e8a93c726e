/*
 * Looks names up in a string-array resource by index, reading the array afresh on each call.
 */
package com.syratix.khalildidi;

import android.content.Context;

/**
 * Names of the app's top screens, from R.array.activity_000_classes.
 */
public final class ParentActivityNames {

    private ParentActivityNames() {
    }

    /** The class name at index, relative to the package; "" for -1 (no parent found). */
    public static String getName(Context context, int index) {
        if (index < 0) {
            return "";
        }
        // An index at or past the array's length throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.activity_000_classes)[index];
    }
}

/*
 * Reads the theme's primary colour as a plain int, and gives the app label as a text for any
 * colour.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.util.TypedValue;

/**
 * The theme colour of the app, and the app label used as text when there is nothing better.
 */
public final class PodcastLabels {

    private PodcastLabels() {
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    public static int forColor(Context context) {
        TypedValue value = new TypedValue();
        // The value counts only when it resolves, after following references, to one of the colour
        // int types; a reference to a colour state list or a drawable gives -1.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // -1 is also the int value of opaque white (0xFFFFFFFF), so a white colorPrimary looks the
        // same as no colour.
        return -1;
    }

    /** The app label; it is plain text, so the colour leaves it unchanged. */
    public static String forColor(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

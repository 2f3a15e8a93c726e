/*
 * Helpers that read from a context's theme: an attribute's resource id, a copied theme with a
 * style laid over it, and that theme's primary text colour.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the attribute names in the context's theme, or 0. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Following references gives the id of the final resource; an attribute that holds a
            // plain value may leave resourceId as 0.
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given theme (an overlay, for example) applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applying the style below leaves
        // the context's own theme untouched.
        theme.setTo(context.getTheme());
        // force = true lets the style's values replace attributes the base theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour; opaque white when it has none. */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xFFFFFFFF);
        // The TypedArray is recycled as soon as the colour is read, so it must not be used after
        // this line.
        a.recycle();
        return color;
    }
}

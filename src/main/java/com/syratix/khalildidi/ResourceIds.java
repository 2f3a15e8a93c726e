package com.syratix.khalildidi;

/**
 * Attribute arrays of the app's custom views.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        /** Index 0 is the drawable painted over the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}

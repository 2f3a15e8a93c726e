/*
 * Lets screens call the usual ad hooks while no ads are ever shown. launchWithAd starts the
 * requested screen through its AdCallback right away, and each ad slot is emptied and set GONE, so
 * it takes no space in the layout.
 */
package com.syratix.khalildidi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: the app has none. No ad is shown, a launch goes straight on, and
 * the ad slots stay empty and hidden.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Where an interstitial ad would show first, the callback runs at once. */
    public static void launchWithAd(Activity activity, AdCallback callback) {
        callback.onAdFinished();
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void resetAdState() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /**
     * A null layout is skipped, so screens without an ad slot can pass null.
     */
    private static void hide(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}

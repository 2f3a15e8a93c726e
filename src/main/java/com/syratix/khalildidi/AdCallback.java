/*
 * Holds the activity and the intent to start from it, and starts that intent when onAdFinished is
 * called, which ActivityHelper.launchWithAd does at once.
 */
package com.syratix.khalildidi;

import android.app.Activity;
import android.content.Intent;

/**
 * What to do once an ad launch is over: start the screen the user asked for.
 */
public class AdCallback {

    private final Activity activity;
    private final Intent intent;

    public AdCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void onAdFinished() {
        activity.startActivity(intent);
    }
}

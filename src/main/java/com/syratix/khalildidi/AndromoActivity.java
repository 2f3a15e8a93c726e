/*
 * Base activity for the app's screens. onCreate lets the subclass inflate its layout, then makes
 * R.id.toolbar the support action bar and shows Up when the subclass allows it. onPostCreate reads
 * the toolbar's plain colour and passes it to onToolbarSwatchReady. Subclasses answer the abstract
 * questions and override the empty hooks; setToolbarTitle and the three-argument
 * onCreateOptionsMenu are shared helpers.
 */
package com.syratix.khalildidi;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. onCreate sets the screen's layout and its toolbar; once the
 * subclass's onCreate has run, onToolbarSwatchReady hands it the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether R.id.toolbar becomes the screen's action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar shows Up. */
    protected abstract boolean isParentReachable();

    /** Whether the screen shows one item of a list. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the app's top screens, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated first, because findViewById below only finds the toolbar
        // after that; a layout without R.id.toolbar keeps the default action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar can still return null, so Up is only turned on when the bar
                // exists and isParentReachable agrees.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated there exist when
     * onToolbarSwatchReady looks them up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Opaque white stands for "none": a toolbar without a colour gives white as background,
        // and the text colour is left to the toolbar theme.
        int backgroundColor = 0xFFFFFFFF;
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Only a ColorDrawable carries a single colour. For example, a toolbar coloured
            // 0xFF3F51B5 passes that value, while an image, a gradient or a missing toolbar leaves
            // 0xFFFFFFFF.
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        // The second argument is this same constant in every case, so a subclass never receives a
        // toolbar text colour from this base class.
        onToolbarSwatchReady(backgroundColor, 0xFFFFFFFF);
    }

    /**
     * Receives the toolbar's background colour and the text colour to use on it; opaque white
     * means none for either.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Hook for loading ads once the screen is up. */
    public void onDelayedAdLoad() {
    }

    /**
     * Uses the activity title when getSupportActionBar returns null, so the call works whether or
     * not a toolbar was set up.
     */
    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The options menu part common to all screens, called after the subclass has inflated its
     * own items. The menu is shown when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Both must hold, so passing false hides the menu even when items were inflated; inflater
        // is not used here.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Tells whether a screen has a parent to go Up to: the one named in the manifest. */
    public static class ParentReachability {

        /** style is the app's navigation style; Up is the same in every style. */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is ignored; the answer depends only on whether the manifest
            // declares a parent activity for this screen.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}

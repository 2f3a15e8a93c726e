/*
 * A RecyclerView that gives up its adapter as soon as it leaves the window, so the adapter is not
 * kept attached to a view that is no longer shown.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass runs first; passing true to swapAdapter also removes and recycles the
        // views now on screen.
        super.onDetachedFromWindow();

        // By setting the adapter to null we detach it immediately from the view.
        swapAdapter(null, true);
    }
}

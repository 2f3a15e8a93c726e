/*
 * Repeats a task every 500 ms on the main looper: start() posts tick at once, each tick runs the
 * task and then posts itself again, and stop() removes the pending tick so the chain ends.
 */
package com.syratix.khalildidi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a running timer starts over. */
    public void start() {
        // Removing first keeps a second start() from leaving two ticks queued, which would run the
        // task twice per interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

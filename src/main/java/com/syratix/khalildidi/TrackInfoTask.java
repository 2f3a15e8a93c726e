/*
 * Base for lookups that run off the main thread and report on it. Subclasses supply lookup, run on
 * the worker thread, and onFound and onFailed, run on the main thread. doInBackground records any
 * exception as a message, and onPostExecute uses it to choose between the two callbacks. A
 * cancelled task reaches neither callback, because AsyncTask then calls onCancelled instead of
 * onPostExecute.
 */
package com.syratix.khalildidi;

import android.os.AsyncTask;

/**
 * A track-info lookup for the info dialog: runs off the main thread and reports on it. The list
 * screen keeps the running one so that it can cancel it.
 *
 * @param <P> what the lookup reads
 * @param <R> what it finds
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the write visible
     * before onPostExecute runs. Its being non-null marks a failure.
     */
    private String errorMessage;

    /** Does the lookup; runs on the worker thread. */
    protected abstract R lookup(P source) throws Exception;

    /** Hands the result to the callback, on the main thread. */
    protected abstract void onFound(R result);

    /** Reports a failed lookup to the callback, on the main thread. */
    protected abstract void onFailed(String message);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        try {
            // Only the first argument passed to execute is looked up; any others are ignored.
            return lookup(sources[0]);
        } catch (Exception e) {
            errorMessage = String.valueOf(e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        // Success is decided by the stored message, not by the result, so a lookup that returns
        // null without throwing goes to onFound with null.
        if (errorMessage != null) {
            onFailed(errorMessage);
        } else {
            onFound(result);
        }
    }
}

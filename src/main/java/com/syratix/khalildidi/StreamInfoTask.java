/*
 * Plugs ShoutcastUtil into the shared track-info task: the fetch runs on the worker thread, and
 * the statistics or the error go to a ShoutcastUtil.Callback on the main thread.
 */
package com.syratix.khalildidi;

/**
 * Fetches the SHOUTcast listener statistics of a stream url.
 */
public class StreamInfoTask extends TrackInfoTask<String, ListenerStats> {
    private final ShoutcastUtil.Callback callback;

    public StreamInfoTask(ShoutcastUtil.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats lookup(String streamUrl) throws Exception {
        // Blocks on the network, which is allowed here because lookup runs on the worker thread.
        return ShoutcastUtil.fetch(streamUrl);
    }

    @Override
    protected void onFound(ListenerStats stats) {
        callback.invoke(stats);
    }

    @Override
    protected void onFailed(String message) {
        callback.onError(message);
    }
}

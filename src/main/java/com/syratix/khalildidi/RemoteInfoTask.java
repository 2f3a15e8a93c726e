/*
 * Plugs ID3Util into the shared track-info task: the lookup reads the tags on the worker thread,
 * and the result or error goes to an ID3Util.Callback on the main thread.
 */
package com.syratix.khalildidi;

/**
 * Reads the ID3 tags of a track by its uri: a remote file or one on the device.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {
    private final ID3Util.Callback callback;

    public RemoteInfoTask(ID3Util.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] lookup(String uri) throws Exception {
        return ID3Util.read(uri);
    }

    @Override
    protected void onFound(String[] tags) {
        // Passes the first four entries in the order ID3Util.read returns them; an array with
        // fewer than four entries throws here, on the main thread.
        callback.invoke(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void onFailed(String message) {
        callback.onError(message);
    }
}

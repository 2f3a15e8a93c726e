/*
 * Runs an ID3 lookup on a bundled asset through TrackInfoTask. lookup closes the descriptor even
 * when reading throws, onFound passes the first four tags to the callback in order, and onFailed
 * forwards the message.
 */
package com.syratix.khalildidi;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the ID3 tags of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final ID3Util.Callback callback;

    public AssetInfoTask(ID3Util.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] lookup(AssetFileDescriptor fd) throws Exception {
        try {
            return ID3Util.read(fd);
        } finally {
            fd.close();
        }
    }

    @Override
    protected void onFound(String[] tags) {
        callback.invoke(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void onFailed(String message) {
        callback.onError(message);
    }
}

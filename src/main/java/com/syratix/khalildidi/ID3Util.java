/*
 * Wraps MediaMetadataRetriever: both read methods point a new retriever at their source and pull
 * title, album, artist and year through tags in that fixed order. They release the retriever in
 * finally, so it is freed even when setDataSource or a read fails.
 */
package com.syratix.khalildidi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's ID3 tags with the platform's metadata retriever. Blocks; the info tasks call
 * it off the main thread.
 */
public final class ID3Util {
    /** Receives the tags of a track, or why they could not be read; invoked on the main thread. */
    public interface Callback {
        /** Each tag is null when the track does not carry it. */
        void invoke(String title, String album, String artist, String year);
        void onError(String message);
    }

    private ID3Util() {
    }

    /** Tags of a bundled asset, in the order title, album, artist, year. */
    static String[] read(AssetFileDescriptor fd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the retriever to the asset's bytes within the file the
            // descriptor opens, which may hold other data.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return tags(retriever);
        } finally {
            retriever.release();
        }
    }

    /** Tags of a remote file (http or https) or of a file on the device, by its uri or path. */
    static String[] read(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A uri without a scheme, such as a bare path, gives a null scheme and takes the local
            // branch.
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // Remote sources need the overload that takes headers; the map is empty, so no
                // extra request headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            return tags(retriever);
        } finally {
            retriever.release();
        }
    }

    private static String[] tags(MediaMetadataRetriever retriever) {
        // extractMetadata yields null for a key the track lacks, so any entry may be null.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }
}

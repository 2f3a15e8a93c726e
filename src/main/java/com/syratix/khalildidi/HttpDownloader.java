/*
 * Opens HTTP connections, checks reply types and streams a reply body into a file. A caller opens
 * a connection, may check its content type, and then passes it to download, which reads in 8 KiB
 * blocks, reports progress to the listener, and closes and disconnects in every case.
 */
package com.syratix.khalildidi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpDownloader {

    /** Follows a download; publishProgress returns true when the download is to stop. */
    public interface ProgressListener {
        /** How many bytes to read between two publishProgress calls. */
        int getChunkSize();

        boolean publishProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection asking for acceptHeader; null when the URL is not http or https.
     * The User-Agent header is sent only when userAgent is not null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL throws here; a URL of another scheme, such as file:, gives a connection
        // that is not HTTP, and so null.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /** True when the reply's content type, without its parameters, is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reply body to file, publishing the byte count after each chunk and at the end.
     * A download that is stopped or fails leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        InputStream in = connection.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // getContentLength is -1 when the server sends no length, and the listener gets that
            // value as is.
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long published = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // Progress is published once at least chunkSize bytes have come in since the last
                // report: with a chunk size of 65536 and full 8192-byte reads that is every eighth
                // read, and a chunk size of zero or less reports after every read.
                if (bytes - published >= chunkSize) {
                    published = bytes;
                    if (listener.publishProgress(bytes)) {
                        return;
                    }
                }
            }
            // The final count is published even when the loop has just reported it; a 65536-byte
            // body with chunk size 65536 reports 65536 twice. A stop answer here still discards
            // the file.
            complete = !listener.publishProgress(bytes);
        } finally {
            in.close();
            if (out != null) out.close();
            connection.disconnect();
            // complete is false after a stop, an early return or an exception, so the partial file
            // is deleted.
            if (!complete) file.delete();
        }
    }
}

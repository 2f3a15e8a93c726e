/*
 * Fetches and parses a SHOUTcast server's 7.html statistics page. fetch derives the page url from
 * the stream url, checks for HTTP 200, reads the whole body and hands it to parse. parse strips
 * the markup and splits the seven comma-separated fields into a ListenerStats. Every failure,
 * network, HTTP or format, comes out as an IOException.
 */
package com.syratix.khalildidi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics a SHOUTcast server publishes at /7.html.
 */
public final class ShoutcastUtil {
    /** Receives the outcome of a lookup. */
    public interface Callback {
        /**
         * Called with the parsed statistics after a successful lookup.
         */
        void invoke(ListenerStats stats);
        /**
         * Called with a text describing why the lookup failed.
         */
        void onError(String message);
    }

    private ShoutcastUtil() {
    }

    /**
     * Fetches the 7.html page of the server that serves the given stream url. Blocks; call it
     * off the main thread.
     */
    static ListenerStats fetch(String streamUrl) throws IOException {
        URL url = new URL(new URL(streamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 15 s limits for connecting and for each read, so a silent server fails instead of
        // blocking the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The server hands out the page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any status other than 200 fails with the code and url in the message, and no body is
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a body split over several lines is
                    // glued back into one line.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } finally {
            // Runs after success or failure, so the connection is released on every path out of
            // fetch.
            connection.disconnect();
        }
    }

    /**
     * Parses the page's body line, "current,status,peak,max,unique,bitrate,song". The song is
     * the rest of the line, so it may hold commas itself.
     */
    private static ListenerStats parse(String page) throws IOException {
        // Removing every tag leaves only the text, e.g. "<html><body>3,1,10,50,2,128,Song,
        // Artist</body></html>" becomes "3,1,10,50,2,128,Song, Artist".
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 stops the split after the sixth comma, so in the example parts[6] is
        // "Song, Artist".
        String[] parts = body.split(",", 7);
        if (parts.length < 7) {
            throw new IOException("Not a 7.html body: " + body);
        }
        try {
            return new ListenerStats(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field is reported as an IOException too, so callers handle a single
            // exception type.
            throw new IOException("Not a 7.html body: " + body);
        }
    }
}

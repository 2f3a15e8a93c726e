/*
 * Turns play times into "m:ss" texts and byte counts into localised size texts placed into
 * caller-supplied format strings. toKilobytes scales byte counts down for int-only progress
 * widgets.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", for example 75000 ms gives "1:15"; minutes go on counting past the hour. */
    public static String formatMillis(int ms) {
        // Integer division drops the part below a second: 75999 ms gives 75 s, "1:15".
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int s) {
        // Locale.US keeps ASCII digits whatever the device language; 3725 s gives "62:05".
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** format takes the bytes done and the total, each as a size text such as "1.2 MB". */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /** format takes the bytes done as a size text. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Whole kilobytes, small enough for a progress bar's int range. */
    public static int toKilobytes(long bytes) {
        // Truncates: 1536 bytes gives 1. The result fits an int for sizes up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}

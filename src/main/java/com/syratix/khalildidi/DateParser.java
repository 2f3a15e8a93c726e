/*
 * Tries each pattern in turn with a new US-locale SimpleDateFormat and returns the first
 * successful parse, so the order of PATTERNS decides which form wins.
 */
package com.syratix.khalildidi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 dates ("Tue, 05 Mar 2019 10:00:00 +0000" or with a
 * zone name such as GMT) and ISO 8601 dates ("2019-03-05T10:00:00Z", "2019-03-05").
 */
public final class DateParser {

    /** Longest first: a pattern also matches the start of a longer text. */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // A fresh formatter per attempt means no formatter state is shared between threads, and
        // the US locale keeps English day and month names parseable on any device.
        for (String pattern : PATTERNS) {
            try {
                // parse(String) may stop before the end of the text, which is why the longer forms
                // are tried first.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}

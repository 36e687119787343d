/*
 * Tries each pattern in turn, strictly and in the US locale, and returns the first date that takes
 * up the whole trimmed text.
 */
package com.pelvemex.JWPOD;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in podcast feeds: RFC 822 (RSS pubDate) and ISO 8601 (Atom, dc:date).
 */
public final class DateParser {

    /**
     * Order matters because the first full match wins, so longer patterns come before their
     * shorter prefixes such as plain yyyy-MM-dd.
     */
    private static final String[] FORMATS = {
            // RFC 822, with or without the day name, seconds and a four digit year
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yy HH:mm:ss z",
            "EEE, d MMM yyyy",
            // ISO 8601
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns null for null, empty or unrecognised text. A format only counts when it takes the
     * whole text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        for (String format : FORMATS) {
            // A new formatter for each attempt means no formatter state is shared between calls;
            // the US locale lets English day and month names parse on any device.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(s, pos);
            // Without the index test a prefix would count: for "2008-06-03 junk", yyyy-MM-dd stops
            // at index 10 of 15, so the text is rejected.
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}

package com.dorvarel.reggaetonradio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps of the feed tables: UTC "yyyy-MM-dd HH:mm:ss", so that they sort as text too.
 */
public final class FeedDateUtils {
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** Atom dates, e.g. 2024-05-01T12:00:00+00:00. */
    private static final String ATOM_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private FeedDateUtils() {
    }

    public static String currentTimestamp() {
        return format(new Date());
    }

    public static String format(final Date date) {
        return newFormat(TIMESTAMP_PATTERN).format(date);
    }

    /**
     * Reads a timestamp or an Atom date; null when it is neither.
     */
    public static Date parse(final String text) {
        for (final String pattern : new String[] { TIMESTAMP_PATTERN, ATOM_PATTERN }) {
            try {
                return newFormat(pattern).parse(text);
            } catch (final ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat newFormat(final String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}

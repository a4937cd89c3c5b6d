package com.quavafen.zainuddin.mz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feed entries (RSS pubDate, RFC 822), such as
 * "Tue, 03 Jun 2025 09:30:00 GMT" or "3 Jun 2025 09:30 +0200".
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm zzz"};

    private DateParser() {
    }

    /** The date, or null when the text is none of the forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // the next form
            }
        }
        return null;
    }
}

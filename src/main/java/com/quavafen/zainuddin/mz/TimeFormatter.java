package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in ms as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A duration in seconds, as format does. */
    public static String formatDuration(int seconds) {
        return format(seconds * 1000);
    }

    /** The template (two %s) filled with the bytes done and the total, as sizes such as "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The template (one %s) filled with the bytes done, as a size. */
    public static String formatBytesProgress(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in the units of a progress bar, kilobytes, so that it fits an int. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}

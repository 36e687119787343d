/*
 * Formats playback times, byte sizes and download progress for display, and scales byte counts
 * into the int range a progress bar takes.
 */
package com.pelvemex.JWPOD;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    /**
     * m:ss below an hour, h:mm:ss from an hour on. Negative values show as 0:00.
     */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // For example, 3725 seconds gives hours 1, minutes 2 and secs 5, shown as "1:02:05". 65
        // seconds gives "1:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills format (two %s arguments) with done and total as readable sizes, e.g. "1.2 MB".
     */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /**
     * Fills format (one %s argument) with bytes as a readable size.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Byte counts can pass the int range of a progress bar, so they are counted in started
     * kilobytes. Every count is scaled the same way, so progress and total keep their ratio, and
     * a total above 0 never gives a max of 0.
     */
    public static int toProgressValue(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // For example, 1 byte gives 1, 1024 gives 1 and 1025 gives 2. Counts beyond the int range
        // are capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (bytes + 1023) / 1024);
    }
}

/*
 * Turns milliseconds into a clock string. Partial seconds are dropped: 65999 ms gives "1:05", and
 * 3725000 ms gives 1 h, 2 min, 5 s, that is "1:02:05".
 */
package com.welbera.terbaru;

import java.util.Locale;

/**
 * Formats a play time: m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter {

    public static String format(int ms) {
        // Zero and negative times both read "0:00".
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

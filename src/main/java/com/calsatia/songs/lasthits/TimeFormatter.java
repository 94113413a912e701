/*
 * Turns a millisecond count into a clock-style duration with US digits.
 */
package com.calsatia.songs.lasthits;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on: 65000 gives "1:05", 3723000 "1:02:03".
     */
    public static String format(int milliseconds) {
        // Negatives count as zero and leftover milliseconds are dropped: 1999 gives "0:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

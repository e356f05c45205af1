/*
 * Turns a millisecond time into a clock string for display, adding an hours field only once the
 * time reaches one hour.
 */
package com.TorriDor.music;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; a negative time counts as 0. */
    public static String format(int ms) {
        if (ms < 0)
            ms = 0;
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60. For example, 3,725,000 ms is 3725 s, which gives 1:02:05.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

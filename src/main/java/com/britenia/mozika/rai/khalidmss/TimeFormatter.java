/*
 * Formats a playback position in milliseconds as a clock-style string for display.
 */
package com.britenia.mozika.rai.khalidmss;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values give "0:00". */
	static String format(int millis) {
		// Division truncates, so 3,725,999 ms is 3725 s and formats as "1:02:05", and 59,999 ms
		// formats as "0:59".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

/*
 * Formats a count of seconds as zero-padded "MM:SS" below one hour and as "HH:MM:SS" from one hour
 * up, with a chosen separator.
 */
package com.renridor.dlnalib.dms;

public class MediaServerUtil {

	private static final int SECONDS_OF_HOUR = 60 * 60;
	public static final String TIME_SEPARATOR_COLON = ":";
	public static final String TIME_SEPARATOR_DOT = ".";

	public static final String TIME_STRING_ZERO = "00:00";

	public static String toTimeString(long textTotalSeconds) {
		return toTimeString(textTotalSeconds, TIME_SEPARATOR_COLON);
	}

	/**
	 * For example, 3725 gives hours 1, minutes 2 and seconds 5, so "01:02:05"; 125 gives "02:05".
	 */
	public static String toTimeString(long textTotalSeconds, String separator) {
		final long hours = textTotalSeconds / SECONDS_OF_HOUR;
		final long minutes = (textTotalSeconds % SECONDS_OF_HOUR) / 60;
		final long seconds = (textTotalSeconds % SECONDS_OF_HOUR) % 60;

		if (textTotalSeconds < SECONDS_OF_HOUR) {
			return (minutes < 10 ? "0" : "") + minutes + separator + (seconds < 10 ? "0" : "") + seconds;
		} else {
			return (hours < 10 ? "0" : "") + hours + separator + (minutes < 10 ? "0" : "") + minutes + separator
					+ (seconds < 10 ? "0" : "") + seconds;
		}
	}

}

/*
 * Converts between second counts and clock strings: a padded hours-minutes-seconds form, a short
 * form that drops hours below one hour, and a spoken-style text form. fromTimeString parses an
 * H:M:S string and ignores any fraction after the last dot, and the string overload of
 * toShortTimeString parses with it before reformatting.
 */
package com.renridor.playbacklib;

public class TimeUtil {
    public static final String TIME_SEPARATOR_COLON = ":";
    public static final String TIME_SEPARATOR_DOT = ".";
    public static final String TIME_STRING_ZERO = "00:00";
    public static final String TIME_STRING_ZERO_FULL = "00:00:00";
    private static final int SECONDS_OF_HOUR = 3600;

    public static String toTimeString(long seconds) {
        return toTimeString(seconds, TIME_SEPARATOR_COLON);
    }

    public static String toTimeString(long seconds, String separator) {
        // Each field is padded to at least two digits and hours never wrap, so 3725 gives 1 hour
        // with 125 left, then 2 minutes and 5 seconds: "01:02:05"; 360000 gives "100:00:00".
        long hour = seconds / SECONDS_OF_HOUR;
        long rest = seconds % SECONDS_OF_HOUR;
        long min = rest / 60;
        long sec = rest % 60;

        return new StringBuilder()
                .append(hour < 10 ? "0" : "").append(hour).append(separator)
                .append(min < 10 ? "0" : "").append(min).append(separator)
                .append(sec < 10 ? "0" : "").append(sec).toString();
    }

    public static String toShortTimeString(long seconds) {
        return toShortTimeString(seconds, TIME_SEPARATOR_COLON);
    }

    public static String toShortTimeString(long seconds, String separator) {
        long hour = seconds / SECONDS_OF_HOUR;
        long rest = seconds % SECONDS_OF_HOUR;
        long min = rest / 60;
        long sec = rest % 60;

        String timeString;
        // Below 3600 the hour field is dropped: 125 gives "02:05", while 3600 gives "01:00:00".
        if (seconds < SECONDS_OF_HOUR) {
            timeString = new StringBuilder()
                    .append(min < 10 ? "0" : "").append(min).append(separator)
                    .append(sec < 10 ? "0" : "").append(sec).toString();
        } else {
            timeString = new StringBuilder()
                    .append(hour < 10 ? "0" : "").append(hour).append(separator)
                    .append(min < 10 ? "0" : "").append(min).append(separator)
                    .append(sec < 10 ? "0" : "").append(sec).toString();
        }

        return timeString;
    }

    public static String toShortTimeString(String timeString, String separator) {
        // The input must have three colon-separated fields; "00:03:07.500" parses to 187 seconds
        // and becomes "03:07". Badly formed input makes fromTimeString throw.
        long seconds = fromTimeString(timeString);
        long hour = seconds / SECONDS_OF_HOUR;
        long rest = seconds % SECONDS_OF_HOUR;
        long min = rest / 60;
        long sec = rest % 60;

        if (seconds < SECONDS_OF_HOUR) {
            timeString = new StringBuilder()
                    .append(min < 10 ? "0" : "").append(min).append(separator)
                    .append(sec < 10 ? "0" : "").append(sec).toString();
        } else {
            timeString = new StringBuilder()
                    .append(hour < 10 ? "0" : "").append(hour).append(separator)
                    .append(min < 10 ? "0" : "").append(min).append(separator)
                    .append(sec < 10 ? "0" : "").append(sec).toString();
        }

        return timeString;
    }

    public static String toTimeTextString(long seconds) {
        long hour = seconds / SECONDS_OF_HOUR;
        long rest = seconds % SECONDS_OF_HOUR;
        long min = rest / 60;
        long sec = rest % 60;

        String timeString = null;
        // Fields are not padded: 65 gives "1 min 5 sec" and 3661 gives "1 hour 1 min 1 sec".
        if (seconds < SECONDS_OF_HOUR) {
            timeString = min + " min " + sec + " sec";
        } else {
            timeString = hour + " hour " + min + " min " + sec + " sec";
        }

        return timeString;
    }

    public static long fromTimeString(String timeString) {
        // Everything from the last dot on is dropped, then exactly three fields are required, so
        // "1:02:03.25" gives 3723. Two or four fields raise IllegalArgumentException, and a
        // non-numeric field makes Long.parseLong throw NumberFormatException.
        if (timeString.lastIndexOf(".") != -1) {
            timeString = timeString.substring(0, timeString.lastIndexOf("."));
        }
        String[] timeArray = timeString.split(":");
        if (timeArray.length != 3) {
            throw new IllegalArgumentException("Can't parse time string: " + timeString);
        }
        return Long.parseLong(timeArray[0]) * SECONDS_OF_HOUR + Long.parseLong(timeArray[1]) * 60 + Long.parseLong(timeArray[2]);
    }
}

/*
 * Small helpers that format and parse durations given in seconds and derive a device id from build
 * properties.
 */
package com.renridor.airable.utils;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class Utils {

    public Utils() {
    }

    /**
     * Example: 3725 gives hours 1, minutes 2 and seconds 5, so "01:02:05". For 125 the method
     * builds "00:02:05" and keeps the last five characters, "02:05". Hours are not capped, so
     * 360000 gives "100:00:00".
     */
    public static String toTimeString(long totalSeconds) {
        long hours = totalSeconds / SECONDS_OF_HOUR;
        long minutes = (totalSeconds % SECONDS_OF_HOUR) / 60;
        long seconds = totalSeconds % 60;

        String text = "";

        text += hours < 10 ? "0" : "";
        text += hours + ":";
        text += minutes < 10 ? "0" : "";
        text += minutes + ":";
        text += seconds >= 10 ? "" : "0";
        text += seconds;

        // below one hour only "mm:ss" is shown
        if (totalSeconds < SECONDS_OF_HOUR) {
            text = text.substring(text.length() - 5, text.length());
        }

        return text;
    }

    public static long fromTimeString(String time) {
        // Needs at least three colon-separated numeric fields, read as hours, minutes and seconds.
        // Fewer fields throw ArrayIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        String[] temp = time.split(":");
        return Long.parseLong(temp[0]) * SECONDS_OF_HOUR + Long.parseLong(temp[1]) * 60 + Long.parseLong(temp[2]);
    }

    public static String getDeviceIdentifier(Context context) {

        long hashA = Build.SERIAL.hashCode();
        // The model hash is shifted into the upper half of the second UUID word, and the
        // fingerprint hash, widened to long, is ORed in. The dashes are then removed, leaving 32
        // hex digits.
        long hashB = ((long) Build.MODEL.hashCode() << 32) | Build.FINGERPRINT.hashCode();
        UUID deviceUuid = new UUID(hashA, hashB);
        return deviceUuid.toString().replaceAll("-", "");
    }

    private static final long SECONDS_OF_HOUR = 60 * 60;
}

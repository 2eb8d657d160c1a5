/*
 * Sorts bitrates into three quality levels and converts each level to and from a fixed index.
 */
package com.renridor.airable.entity;

public enum SoundQuality {
    NORMAL,
    HIGH,
    HIFI;

    public static final int NORMAL_BITRATE = 192;
    public static final int HIGH_BITRATE = 320;
    public static final int HIFI_BITRATE = 1411;

    public static final int NORMAL_INDEX = 0;
    public static final int HIGH_INDEX = 1;
    public static final int HIFI_INDEX = 2;

    public static SoundQuality getQuality(int bitrate) {
        SoundQuality soundQuality = NORMAL;
        // Example: 192 gives NORMAL, 193 and 320 give HIGH, and 321 gives HIFI.
        if (bitrate <= NORMAL_BITRATE) {
        } else if (bitrate <= HIGH_BITRATE) {
            soundQuality = HIGH;
        } else {
            soundQuality = HIFI;
        }
        return soundQuality;
    }

    public static SoundQuality getQualityByIndex(int index) {
        SoundQuality soundQuality = NORMAL;
        // Any index other than 0, 1 or 2, such as -1 or 5, leaves the NORMAL default.
        switch (index) {
            case NORMAL_INDEX:
                soundQuality = NORMAL;
                break;
            case HIGH_INDEX:
                soundQuality = HIGH;
                break;
            case HIFI_INDEX:
                soundQuality = HIFI;
                break;
        }
        return soundQuality;
    }

    public static int getIndexByQuality(SoundQuality soundQuality) {
        int index = 0;
        // A null argument throws NullPointerException from the enum switch.
        switch (soundQuality) {
            case NORMAL:
                index = NORMAL_INDEX;
                break;
            case HIGH:
                index = HIGH_INDEX;
                break;
            case HIFI:
                index = HIFI_INDEX;
                break;
        }
        return index;
    }

    public static boolean isNormal(int bitrate) {
        // Uses the same boundaries as getQuality, so for any bitrate exactly one of isNormal,
        // isHigh and isHiFi is true.
        return bitrate <= NORMAL_BITRATE;
    }

    public static boolean isHigh(int bitrate) {
        return bitrate > NORMAL_BITRATE && bitrate <= HIGH_BITRATE;
    }

    /**
     * Anything above HIGH_BITRATE is HIFI, as in getQuality.
     */
    public static boolean isHiFi(int bitrate) {
        return bitrate > HIGH_BITRATE;
    }
}

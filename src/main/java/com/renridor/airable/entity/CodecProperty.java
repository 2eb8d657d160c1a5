/*
 * Describes a codec by name and bitrate and works out a SoundQuality from the bitrate when built,
 * either from arguments or from the JSON fields name and bitrate.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class CodecProperty {
    public static final int DEFAULT_BITRATE = 192;
    public static final String MIME_MP3 = "MP3";
    public static final String MIME_WMAV2 = "WMAV2";
    public static final String MIME_AAC = "AAC";
    public static final String MIME_FLAC = "FLAC";

    private String name;
    private int bitrate;
    private SoundQuality quality;

    /**
     * A mutable static setting that starts at HIFI and is shared by the class rather than held per
     * instance.
     */
    public static SoundQuality CONFIG_QUALITY = SoundQuality.HIFI;

    public CodecProperty(String name, int bitrate) {
        this.name = name;
        this.bitrate = bitrate;
        this.quality = SoundQuality.getQuality(bitrate);
    }

    public CodecProperty(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.getString("name");
        this.bitrate = jsonObject.getInt("bitrate");
        this.quality = SoundQuality.getQuality(bitrate);
    }

    public String getName() {
        return name;
    }

    public int getBitrate() {
        return bitrate;
    }

    public static boolean isFilter(CodecProperty codecProperty) {
        // Returns true only for the exact name WMAV2, compared case-sensitively, so "wmav2" is not
        // filtered.
        if (codecProperty.getName().equals(MIME_WMAV2)) {
            return true;
        } else {
            return false;
        }
    }

    public SoundQuality getQuality() {
        return quality;
    }
}

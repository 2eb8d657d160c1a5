package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One image of an entry: its address and size in pixels.
 */
public class ImageProperty {
    private String src;
    private int width;

    public ImageProperty(String src, int width, int height) {
        this.src = src;
        this.width = width;
    }

    /**
     * "src" takes precedence over "url", and with neither the address is "". Width and height are
     * required.
     */
    public ImageProperty(JSONObject json) throws JSONException {
        this(json.has("src") ? json.getString("src") : json.optString("url", ""),
                json.getInt("width"), json.getInt("height"));
    }

    public String getSrc() {
        return src;
    }

    public int getWidth() {
        return width;
    }
}

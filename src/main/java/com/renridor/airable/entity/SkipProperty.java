/*
 * Holds a program's skip data: an integer available value, a status and a URL. The JSON
 * constructor needs all three keys and throws JSONException if any is missing or has the wrong
 * type. Only available can be changed afterwards.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class SkipProperty {
    private int available;
    private String status;
    private String url;

    public SkipProperty(int available, String status, String url) {
        this.available = available;
        this.status = status;
        this.url = url;
    }

    public SkipProperty(JSONObject entryJson) throws JSONException {
        this.available = entryJson.getInt("available");
        this.status = entryJson.getString("status");
        this.url = entryJson.getString("url");
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}

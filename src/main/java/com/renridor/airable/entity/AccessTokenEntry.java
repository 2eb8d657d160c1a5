/*
 * Holds an access token with a reference time in seconds. It also stores the offset between that
 * time and the local clock at the moment the time was set, so getTimeStamp can report the current
 * time on the reference clock.
 */
package com.renridor.airable.entity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenEntry extends BaseEntry {
    private String token;
    private long time;
    private long timeDifference;

    public AccessTokenEntry(EntryID eid, String token, long time) {
        super(eid);
        this.token = token;
        setTime(time);
    }

    public AccessTokenEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid);
        this.token = jsonObject.getString("token");
        setTime(jsonObject.getLong("time"));
    }

    public void refreshToken(AccessTokenEntry tokenEntry) {
        setToken(tokenEntry.token);
        setTime(tokenEntry.getTime());
    }

    public String getTimeStamp() {
        // Example: setting time 1000 while the local clock reads 990 seconds gives an offset of
        // 10, so five local seconds later this returns "1005".
        return String.valueOf(new Date(System.currentTimeMillis()).getTime() / 1000 + timeDifference);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        Date date = new Date(System.currentTimeMillis());
        this.time = time;
        // Local milliseconds are divided by 1000 so the offset is in seconds. Every setTime call
        // recomputes it, including the one made by refreshToken.
        this.timeDifference = time - date.getTime() / 1000;
    }
}

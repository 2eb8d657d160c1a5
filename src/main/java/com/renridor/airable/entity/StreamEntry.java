/*
 * One stream of a playable item: its codec and, after preparation, the redirect reply and its URL.
 * setRedirectEntry keeps redirectUrl equal to the redirect's URL, or null, while setRedirectUrl
 * changes only the URL. The JSON constructor always leaves a codec, falling back to MP3 at the
 * default bitrate.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamEntry extends NormalEntry {
    private CodecProperty codec;
    private String redirectUrl;
    private RedirectEntry redirectEntry;

    /**
     * The codec may be null here, unlike with the JSON constructor; RadioEntry's ranking skips
     * such streams.
     */
    public StreamEntry(EntryID eid, String title, String url, CodecProperty codec) {
        super(eid, title, url);
        this.codec = codec;
    }

    public StreamEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
        // A malformed codec object is ignored like a missing one, so both end in the MP3 default
        // below.
        try {
            if (entryJson.has("codec")) {
                codec = TreeJsonParser.getCodecProperty(entryJson.getJSONObject("codec"));
            }
        } catch (JSONException ex) {
            // Do nothing
        }

        if (this.codec == null) {
            codec = new CodecProperty(CodecProperty.MIME_MP3, CodecProperty.DEFAULT_BITRATE);
        }
    }

    public CodecProperty getCodec() {
        return codec;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public RedirectEntry getRedirectEntry() {
        return redirectEntry;
    }

    public void setRedirectEntry(RedirectEntry redirectEntry) {
        this.redirectEntry = redirectEntry;
        this.redirectUrl = redirectEntry == null ? null : redirectEntry.getUrl();
    }
}

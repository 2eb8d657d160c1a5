/*
 * Converts a DIDLPlayable to and from a flat JSONObject using the fixed key names in Attribute.
 * getMetadata writes one key per playable field plus the caller's playlist index. getPlayable
 * rebuilds a playable through its no-argument constructor and setters, then regenerates its XML
 * metadata from the restored fields. Both methods log a JSONException; the writer then returns
 * what it has so far, and the reader returns null.
 */
package com.renridor.dlnalib.dms.model;

import android.util.Log;

import org.fourthline.cling.support.model.item.MusicTrack;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataJsonHelper {
    private static final String TAG = "MetadataJsonHelper";

    /**
     * These keys are shared by the writer and the reader. Renaming one breaks reading of JSON that
     * was written before the rename.
     */
    interface Attribute {
        String DATA_JSON_INDEX = "playlistIndex";
        String DATA_JSON_TRACK_NUMBER = "trackNumber";
        String DATA_JSON_PROTOCOL_INFO = "protocolInfo";
        String DATA_JSON_SAMPLE_FREQUENCY = "sampleFrequency";
        String DATA_JSON_RESOURCE_URL = "resourceURLString";
        String DATA_JSON_ITEM_SIZE = "itemSize";
        String DATA_JSON_ALBUM_TITLE = "albumTitle";
        String DATA_JSON_DURATION_SECONDS = "durationSeconds";
        String DATA_JSON_TITLE = "title";
        String DATA_JSON_BITRATE = "bitrate";
        String DATA_JSON_OBJECT_CLASS = "objectClass";
        String DATA_JSON_COVER_ART_URL = "albumArtURLString";
        String DATA_JSON_AUDIO_CHANNELS = "numberOfAudioChannels";
        String DATA_JSON_OWNERKEY = "ownerKey";
        String DATA_JSON_DURATION = "duration";
        String DATA_JSON_ARTIST = "artist";
        String DATA_JSON_GENRE = "genre";
    }

    /**
     * 将DIDLPlayable对象转化为JSONObject
     */

    public static JSONObject getMetadata(DIDLPlayable playable, int currentIndex) {
        JSONObject jo = new JSONObject();
        try {
            // currentIndex is stored beside the track's own fields. getPlayable does not read this
            // key back.
            jo.put(Attribute.DATA_JSON_INDEX, currentIndex);
            jo.put(Attribute.DATA_JSON_TRACK_NUMBER, playable.getTrackNo());
            jo.put(Attribute.DATA_JSON_PROTOCOL_INFO, playable.getProtocolInfo());
            jo.put(Attribute.DATA_JSON_SAMPLE_FREQUENCY, playable.getSampleFrequency());
            jo.put(Attribute.DATA_JSON_RESOURCE_URL, playable.getURI());
            jo.put(Attribute.DATA_JSON_ITEM_SIZE, playable.getSize());
            jo.put(Attribute.DATA_JSON_ALBUM_TITLE, playable.getAlbum());
            // Two duration keys are written: the whole-second number here, and the clock-style
            // text under "duration" further down.
            jo.put(Attribute.DATA_JSON_DURATION_SECONDS, playable.getDuration());
            jo.put(Attribute.DATA_JSON_TITLE, playable.getTitle());
            jo.put(Attribute.DATA_JSON_BITRATE, playable.getBitrate());
            jo.put(Attribute.DATA_JSON_OBJECT_CLASS, playable.getObjectClass());
            jo.put(Attribute.DATA_JSON_COVER_ART_URL, playable.getAlbumArt());
            jo.put(Attribute.DATA_JSON_AUDIO_CHANNELS, playable.getChannels());
            jo.put(Attribute.DATA_JSON_OWNERKEY, playable.getOwnerKey());
            jo.put(Attribute.DATA_JSON_DURATION, playable.getDurationText());
            jo.put(Attribute.DATA_JSON_ARTIST, playable.getArtist());
            jo.put(Attribute.DATA_JSON_GENRE, playable.getGenre());
        } catch (JSONException je) {
            je.printStackTrace();
            Log.d(TAG, "getMetadata error" + je.toString());
        }
        return jo;
    }

    /**
     * 从JSONObject中获取DIDLPlayable对象
     */

    public static DIDLPlayable getPlayable(JSONObject jo) {
        DIDLPlayable playable = new DIDLPlayable();

        try {
            MusicTrack musicTrack = new MusicTrack();
            // The title is the only required key. getString throws when it is absent, and the
            // catch below then makes the whole method return null.
            musicTrack.setTitle(jo.getString(Attribute.DATA_JSON_TITLE));
            // optString yields "" for an absent key, so missing album, artist, URI and similar
            // fields come back as empty strings, not null. The opt numeric reads likewise yield 0.
            musicTrack.setAlbum(jo.optString(Attribute.DATA_JSON_ALBUM_TITLE));
            musicTrack.setCreator(jo.optString(Attribute.DATA_JSON_ARTIST));
            playable.setMusicTrack(musicTrack);

            playable.setTrackNo(jo.optInt(Attribute.DATA_JSON_TRACK_NUMBER));
            playable.setProtocolInfo(jo.optString(Attribute.DATA_JSON_PROTOCOL_INFO));
            playable.setSampleFrequency(jo.optLong(Attribute.DATA_JSON_SAMPLE_FREQUENCY));
            playable.setUri(jo.optString(Attribute.DATA_JSON_RESOURCE_URL));
            playable.setSize(jo.optLong(Attribute.DATA_JSON_ITEM_SIZE));
            playable.setDuration(jo.optInt(Attribute.DATA_JSON_DURATION_SECONDS));

            playable.setBitrate(jo.optLong(Attribute.DATA_JSON_BITRATE));
            playable.setObjectClass(jo.optString(Attribute.DATA_JSON_OBJECT_CLASS));
            playable.setAlbumArtUri(jo.optString(Attribute.DATA_JSON_COVER_ART_URL));
            playable.setChannels(jo.optLong(Attribute.DATA_JSON_AUDIO_CHANNELS));
            playable.setOwnerKey(jo.optString(Attribute.DATA_JSON_OWNERKEY));
            playable.setDurationText(jo.optString(Attribute.DATA_JSON_DURATION));
            playable.setGenre(jo.optString(Attribute.DATA_JSON_GENRE));

            // This must follow every setter, because the XML is built from the restored fields.
            // Because playable is declared as DIDLPlayable, the IPlayable overload of getMetadata
            // is the one called.
            playable.setMetadata(MetadataXmlHelper.getMetadata(playable));
        } catch (JSONException je) {
            je.printStackTrace();
            Log.d(TAG, "getPlayable error" + je.toString());
            return null;
        }
        return playable;

    }

}

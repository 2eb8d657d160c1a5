/*
 * Converts share playlists to and from JSON. The JSON is an object whose "playables" array holds
 * one entry per item, each with the item's owner key and metadata string. toJsonString on one side
 * is read back by toPlaylist on the other.
 */
package com.renridor.dlnalib.dsms.model;

import com.renridor.dlnalib.dms.model.MetadataPlayable;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;
import com.renridor.playbacklib.IPlayable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MetadataJsonHelper {
    interface Key {
        String PLAYABLES = "playables";
        String OWNER = "owner";
        String METADATA = "metadata";
    }

    public static String toJsonString(List<IPlayable> playList) throws JSONException {
        // Null or empty input gives null rather than an empty array, so callers treat null as
        // nothing to send.
        if (playList == null || playList.size() == 0) {
            return null;
        }
        JSONStringer js = new JSONStringer();
        js.object();
        {
            js.key(Key.PLAYABLES);
            js.array();
            {
                for (IPlayable playable : playList) {
                    js.object();
                    js.key(Key.OWNER);
                    js.value(playable.getOwnerKey());
                    js.key(Key.METADATA);
                    js.value(playable.getMetaData());
                    js.endObject();
                }
            }
            js.endArray();
        }
        js.endObject();
        return js.toString();
    }

    public static List<IPlayable> toPlaylist(String jsonMetadata) throws JSONException {
        if (jsonMetadata == null || jsonMetadata.isEmpty()) {
            return null;
        }
        List<IPlayable> playlist = new ArrayList<>();
        JSONObject message = new JSONObject(jsonMetadata);
        // A missing "playables" key, or a missing owner or metadata in any entry, throws
        // JSONException and stops the whole parse.
        JSONArray array = message.getJSONArray(Key.PLAYABLES);
        for (int i =0; i<array.length(); i++) {
            IPlayable playable = toPlayable(array.getJSONObject(i));
            // Entries whose metadata cannot be parsed are skipped, so three entries with one bad
            // one give a two-item list.
            if (playable != null) {
                playlist.add(playable);
            }
        }
        return playlist;
    }

    private static IPlayable toPlayable(JSONObject playable) throws JSONException {
        String owner = playable.getString(Key.OWNER);
        String metaData = playable.getString(Key.METADATA);
        MetadataPlayable iPlayable = MetadataXmlHelper.getPlayableFromMetadata(metaData);
        if (iPlayable != null) {
            // The owner key comes from the JSON rather than from the metadata, so it is set on the
            // parsed item here.
            iPlayable.setOwnerKey(owner);
        }
        return iPlayable;
    }
}

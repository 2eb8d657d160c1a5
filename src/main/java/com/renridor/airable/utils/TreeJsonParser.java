/*
 * Turns one JSON response from the browse service into a typed entry object. The public parse
 * reads the object's EntryID and switches on its data type. Token, error and message types get
 * their own entries; forms are split further by ID into search, login or plain forms; and
 * browsable node types go to the second parse, which builds the matching NormalEntry subclass and
 * links it to the given parent. The static get helpers build nested pieces from sub-objects, such
 * as actions, images, streams, codecs, artist and album references and form fields, reading the
 * EntryID first where the piece needs one. Any JSONException from the JSON library or an entry
 * constructor reaches the caller.
 */
package com.renridor.airable.utils;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.AlbumArtistEntry;
import com.renridor.airable.entity.AlbumEntry;
import com.renridor.airable.entity.ArtistEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.CodecProperty;
import com.renridor.airable.entity.DirectoryEntry;
import com.renridor.airable.entity.EntryID;
import com.renridor.airable.entity.EpisodeEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FeedEntry;
import com.renridor.airable.entity.FieldEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.GenreEntry;
import com.renridor.airable.entity.ImageProperty;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.PlaceEntry;
import com.renridor.airable.entity.PlaylistEntry;
import com.renridor.airable.entity.ProgramEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.RedirectEntry;
import com.renridor.airable.entity.SearchFormEntry;
import com.renridor.airable.entity.ServiceEntry;
import com.renridor.airable.entity.StreamEntry;
import com.renridor.airable.entity.TrackAlbumEntry;
import com.renridor.airable.entity.TrackArtistEntry;
import com.renridor.airable.entity.TrackEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeJsonParser {

    /**
     * Parses a response with no parent node, as for the top of the tree.
     */
    public static BaseEntry parse(String json) throws JSONException {
        return parse(json,null);
    }

    /**
     * Returns null for a data type that no case names, so callers must check the result before
     * using it. Example: a body whose data type is "feed.episode" goes to the node parser and
     * comes back as an EpisodeEntry whose parent is the given node.
     */
    public static BaseEntry parse(String json, NormalEntry parent) throws JSONException {

        BaseEntry entry = null;

        // Throws JSONException at once if the text is not a JSON object.
        JSONObject base = new JSONObject(json);
        EntryID entryID = getEntryID(base);
        switch (entryID.getDataType()) {
            case "accesstoken":
                entry = new AccessTokenEntry(entryID, base);
                break;
            case "error":
                entry = new ErrorEntry(entryID, base);
                break;
            case "message":
                entry = new MessageEntry(entryID, base);
                break;
            case "form":
                entry = getFormEntry(entryID, base);
                break;
            // These cases must match the ones the node parser handles. A type added there but not
            // here still yields null from this method.
            case "listing":
            case "service":
            case "directory":
            case "place":
            case "artist":
            case "album":
            case "track":
            case "playlist":
            case "genre":
            case "feed":
            case "program":
            case "episode":
            case "feed.episode":
            case "radio":
            case "redirect":
                entry = parse(entryID, base, parent);
                break;
        }

        return entry;
    }

    /**
     * The case labels compare the form's ID, not its data type, against the FormEntry constants.
     * Any other ID gives a plain FormEntry.
     */
    private static FormEntry getFormEntry(EntryID entryID, JSONObject base) throws JSONException {
        FormEntry entry;
        switch (entryID.getID()) {
            case FormEntry.TYPE_SEARCH:
                entry = new SearchFormEntry(entryID, base);
                break;
            case FormEntry.TYPE_LOGIN:
                entry = new LoginFormEntry(entryID, base);
                break;
            default:
                entry = new FormEntry(entryID, base);
        }

        return entry;
    }

    /**
     * Every entry built here starts from an EntryID read out of the same object it then wraps.
     */
    public static EntryID getEntryID(JSONObject jsonObject) throws JSONException {
        return new EntryID(jsonObject);
    }

    public static ActionEntry getActionEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new ActionEntry(entryID, jsonObject);
    }

    public static ImageProperty getImageProperty(JSONObject jsonObject) throws JSONException {
        return new ImageProperty(jsonObject);
    }

    public static StreamEntry getStreamEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new StreamEntry(entryID, jsonObject);
    }

    public static CodecProperty getCodecProperty(JSONObject jsonObject) throws JSONException {
        return new CodecProperty(jsonObject);
    }

    public static AlbumArtistEntry getAlbumArtistEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new AlbumArtistEntry(entryID, jsonObject);
    }

    public static TrackArtistEntry getTrackArtistEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new TrackArtistEntry(entryID, jsonObject);
    }

    public static TrackAlbumEntry getTrackAlbumEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new TrackAlbumEntry(entryID, jsonObject);
    }

    public static FieldEntry getFieldEntry(JSONObject jsonObject) throws JSONException {
        EntryID entryID = getEntryID(jsonObject);
        return new FieldEntry(entryID, jsonObject);
    }

    /**
     * Public so that a caller that has already read an EntryID can build a node directly. An
     * unknown data type returns null, and no parent is set.
     */
    public static NormalEntry parse(EntryID entryID, JSONObject base, NormalEntry parent) throws JSONException {
        NormalEntry en = null;

        switch (entryID.getDataType()) {
            case "service":
                en = new ServiceEntry(entryID, base);
                break;
            case "listing":
                en = new ListingEntry(entryID, base);
                break;
            case "directory":
                en = new DirectoryEntry(entryID, base);
                break;
            case "place":
                en = new PlaceEntry(entryID, base);
                break;
            case "artist":
                en = new ArtistEntry(entryID, base);
                break;
            case "album":
                en = new AlbumEntry(entryID, base);
                break;
            case "track":
                en = new TrackEntry(entryID, base);
                break;
            case "genre":
                en = new GenreEntry(entryID, base);
                break;
            case "playlist":
                en = new PlaylistEntry(entryID, base);
                break;
            case "episode":
            // Both spellings of the episode type map to the same entry class.
            case "feed.episode":
                en = new EpisodeEntry(entryID, base);
                break;
            case "feed":
                en = new FeedEntry(entryID, base);
                break;
            case "program":
                en = new ProgramEntry(entryID, base);
                break;
            case "radio":
                en = new RadioEntry(entryID, base);
                break;
            case "redirect":
                en = new RedirectEntry(entryID, base);
                break;
        }

        // The parent is set only when a node was actually built.
        if (en != null) {
            en.setParent(parent);
        }

        return en;
    }
}

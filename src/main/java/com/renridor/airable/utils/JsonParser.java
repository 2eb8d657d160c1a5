/*
 * Turns JSON response strings into the app's entry objects. Every object carries an "id" array,
 * which getEntryID reads into an EntryID, and that id's data type decides which builder runs.
 * parse handles token and error replies, the Cache overload handles page-level responses, and the
 * parse*Detail methods fill extra data into an entry the caller already holds. Page builders walk
 * content.entries and pass each child to parseEntry, which dispatches to a get* builder by data
 * type and recurses for nested listings. Most child failures are logged or dropped so one bad item
 * does not lose the page, while missing required page fields throw JSONException; all methods are
 * static and share no state.
 */
package com.renridor.airable.utils;

import android.util.Log;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.ActionableEntry;
import com.renridor.airable.entity.AlbumArtistEntry;
import com.renridor.airable.entity.AlbumEntry;
import com.renridor.airable.entity.ArtistEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ChoosePlaylistFormEntry;
import com.renridor.airable.entity.CodecProperty;
import com.renridor.airable.entity.CreatePlaylistFormEntry;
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
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.Pagination;
import com.renridor.airable.entity.PlaylistEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.ServiceEntry;
import com.renridor.airable.entity.StreamEntry;
import com.renridor.airable.entity.TrackArtistEntry;
import com.renridor.airable.entity.TrackEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JsonParser {
	private static final String TAG = "JsonParser";
	
	/**
	 * Parses a token or error reply. An "error" type yields an ErrorEntry with the required
	 * message, and "accesstoken" yields an AccessTokenEntry with the required token and time. Any
	 * other type falls back to a bare BaseEntry holding only the id, and a missing id, message,
	 * token or time throws JSONException.
	 */
	public static BaseEntry parse(String str) throws JSONException{
		JSONObject entry = new JSONObject(str);
		EntryID entryID = getEntryID(entry);
		if (entryID.getDataType().equals("error")) {
			Log.w(TAG, "Token retrieve error");
			String message = entry.getString("message");
			return new ErrorEntry(entryID, message);
		} else if (entryID.getDataType().equals("accesstoken")) {
			String token = entry.getString("token");
			// The time is read as a long, so a value beyond int range is kept whole.
			long time = entry.getLong("time");
			Log.i(TAG, "accesstoken received\ntime: "+time);
			return new AccessTokenEntry(entryID, token, time);
		}else {
			return new BaseEntry(entryID);
		}
	}

	/**
	 * Picks the page builder from the top-level data type. Any type other than error, form,
	 * message, listing, feed, playlist, album, genre or artist returns null, so callers must check
	 * for it. JSONExceptions from a builder's required page fields reach the caller; only
	 * per-child failures are handled inside the builders.
	 */
	public static BaseEntry parse(Cache cache, String str) throws JSONException{
		JSONObject entry = new JSONObject(str);
		EntryID entryID = getEntryID(entry);
		BaseEntry baseEntry;
		if (entryID.getDataType().equals("error")) {
			String message = entry.getString("message");
			baseEntry = new ErrorEntry(entryID, message);
		} else if (entryID.getDataType().equals("form")){
			baseEntry = parseFormEntry(entry, entryID);
		}else if (entryID.getDataType().equals("message")){
			// A message needs title, type and description; the description is what the
			// MessageEntry receives as its message text.
			String title = entry.getString("title");
			String type = entry.getString("type");
			String message = entry.getString("description");
			baseEntry = new MessageEntry(entryID, type, title, message);
		}else if (entryID.getDataType().equals("listing")){
			baseEntry = parseListingEntry(entry, entryID);
		}else if (entryID.getDataType().equals("feed")){
			baseEntry = parseFeedEntry(entry, entryID);
		}else if (entryID.getDataType().equals("playlist")){
			baseEntry = parsePlaylistEntry(entry, entryID);
		} else if (entryID.getDataType().equals("album")) {
			baseEntry = parseAlbumEntry(entry, entryID);
		} else if (entryID.getDataType().equals("genre")) {
			baseEntry = parseGenreEntry(entry, entryID);
		} else if (entryID.getDataType().equals("artist")) {
			baseEntry = parseArtistEntry(entry, entryID);
		} else {
			baseEntry = null;
		}
		return baseEntry;
	}
	
	/**
	 * Builds a form from the required title and url, with an optional description. Each field is
	 * parsed on its own and appended through the list returned by getFields. A field that throws
	 * is dropped without any log, so a three-field form whose second field has no id array comes
	 * back with two fields.
	 */
	private static BaseEntry parseFormEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		String title = entry.getString("title");
		String url = entry.getString("url");
		FormEntry formEntry = new FormEntry(entryID, title, url);
		if (entry.has("description")) {
			String description = entry.getString("description");
			formEntry.setDescription(description);
		}
		if (entry.has("fields")) {
			List<FieldEntry> fieldList = formEntry.getFields();
			FieldEntry fieldEntry;
			JSONArray fieldJSONArray = entry.getJSONArray("fields");
			for (int i = 0; i < fieldJSONArray.length(); i++) {
				try {
					fieldEntry = parseFieldEntry(fieldJSONArray.getJSONObject(i));
					fieldList.add(fieldEntry);
				} catch (JSONException e) {
				}
			}
		}		
		return formEntry;
	}
	
	/**
	 * Runs the same steps as parseFormEntry but parses the string itself and builds a
	 * CreatePlaylistFormEntry. No data-type check is made, so any object with an id, title and url
	 * is accepted.
	 */
	public static CreatePlaylistFormEntry parseCreatePlaylistForm(String response) throws JSONException {
		JSONObject entry = new JSONObject(response);
		EntryID entryID = getEntryID(entry);
		String title = entry.getString("title");
		String url = entry.getString("url");
		CreatePlaylistFormEntry formEntry = new CreatePlaylistFormEntry(entryID, title, url);
		if (entry.has("description")) {
			String description = entry.getString("description");
			formEntry.setDescription(description);
		}
		if (entry.has("fields")) {
			List<FieldEntry> fieldList = formEntry.getFields();
			FieldEntry fieldEntry;
			JSONArray fieldJSONArray = entry.getJSONArray("fields");
			for (int i = 0; i < fieldJSONArray.length(); i++) {
				try {
					fieldEntry = parseFieldEntry(fieldJSONArray.getJSONObject(i));
					fieldList.add(fieldEntry);
				} catch (JSONException e) {
				}
			}
		}		
		return formEntry;
	}
	
	/**
	 * Same steps as parseCreatePlaylistForm, producing a ChoosePlaylistFormEntry instead.
	 */
	public static ChoosePlaylistFormEntry parseChoosePlaylistForm(String response) throws JSONException {
		JSONObject entry = new JSONObject(response);
		EntryID entryID = getEntryID(entry);
		String title = entry.getString("title");
		String url = entry.getString("url");
		ChoosePlaylistFormEntry formEntry = new ChoosePlaylistFormEntry(entryID, title, url);
		if (entry.has("description")) {
			String description = entry.getString("description");
			formEntry.setDescription(description);
		}
		if (entry.has("fields")) {
			List<FieldEntry> fieldList = formEntry.getFields();
			FieldEntry fieldEntry;
			JSONArray fieldJSONArray = entry.getJSONArray("fields");
			for (int i = 0; i < fieldJSONArray.length(); i++) {
				try {
					fieldEntry = parseFieldEntry(fieldJSONArray.getJSONObject(i));
					fieldList.add(fieldEntry);
				} catch (JSONException e) {
				}
			}
		}		
		return formEntry;
	}
	
	/**
	 * Only the id array is required for a field. Type and value are optional, and the type stays
	 * empty when absent.
	 */
	private static FieldEntry parseFieldEntry(JSONObject entry) throws JSONException {
		
		EntryID entryID = getEntryID(entry);
		String type = "";
		if (entry.has("type")) {
			type = entry.getString("type");
		}
		FieldEntry fieldEntry = new FieldEntry(entryID, type);
		if (entry.has("value")) {
			fieldEntry.setValue(entry.getString("value"));
		}
		// Options are copied only for select fields; for any other type, an "options" object in
		// the JSON is ignored.
		if (entry.has("options") && fieldEntry.getType().equals(FieldEntry.TYPE_SELECT)) {
			Map<String, String> options = fieldEntry.getOptions();
			JSONObject optionsJSON = entry.getJSONObject("options");
			Iterator<String> iterator = optionsJSON.keys();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				// Each key of the options object becomes one map entry, in the order
				// optionsJSON.keys yields them.
				options.put(key, optionsJSON.getString(key));
			}
		}
		
		return fieldEntry;
	}
	
	/**
	 * Unlike genre, album and playlist pages, the content block is optional here; without it the
	 * artist has no children. The image list starts empty and no page-level images are read.
	 */
	private static ArtistEntry parseArtistEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		ArtistEntry artist;
		String title = entry.getString("title");
		String url = entry.getString("url");
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		artist = new ArtistEntry(entryID, title, url, images);
		if (entry.has("content")) {
			JSONObject content = entry.getJSONObject("content");
			JSONArray entries = content.getJSONArray("entries");
			NormalEntry baseEntry;
			for (int i = 0; i < entries.length(); i++) {
				try {
					baseEntry = parseEntry(entries.getJSONObject(i));
					artist.add(baseEntry);
				} catch (JSONException e) {
					e.printStackTrace();
					// The log shows at most the first 48 characters of the failing child: a
					// 100-character entry is cut to 48, while a 30-character one is logged whole.
					Log.e(TAG, "parseEntry error: "+i+"\nentry:"+String.valueOf(entries.opt(i)).substring(0, String.valueOf(entries.opt(i)).length()>48?48:String.valueOf(entries.opt(i)).length()));
				}
			}
		}
		return artist;
	}
	
	/**
	 * Content and its entries array are required here, so a genre page without them throws to the
	 * caller instead of returning an empty genre.
	 */
	private static GenreEntry parseGenreEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		GenreEntry genre;
		String title = entry.getString("title");
		String url = entry.getString("url");
		genre = new GenreEntry(entryID, title, url);
		JSONObject content = entry.getJSONObject("content");
		JSONArray entries = content.getJSONArray("entries");
		NormalEntry baseEntry;
		for (int i = 0; i < entries.length(); i++) {
			try {
				baseEntry = parseEntry(entries.getJSONObject(i));
				genre.add(baseEntry);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "parseEntry error: "+i+"\nentry:"+String.valueOf(entries.opt(i)).substring(0, String.valueOf(entries.opt(i)).length()>48?48:String.valueOf(entries.opt(i)).length()));
			}
		}
		return genre;
	}
	
	/**
	 * A full album page: title, url and content.entries are required, while images and artist are
	 * optional.
	 */
	private static AlbumEntry parseAlbumEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		AlbumEntry album;
		String title = entry.getString("title");
		String url = entry.getString("url");
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			// When an image lacks width or height, the loop stops there but the images already
			// added are kept. For example, with three images where the second has no width, only
			// the first one survives.
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		album = new AlbumEntry(entryID, title, url,
				images);
		if (entry.has("artist")) {
			AlbumArtistEntry albumArtistEntry = getAlbumArtistEntry(entry.getJSONObject("artist"));
			album.setArtist(albumArtistEntry);
		}
		// Content and entries are required; if either is missing, the whole album parse throws.
		JSONArray tracks = entry.getJSONObject("content").getJSONArray("entries");
		BaseEntry baseEntry;
		for (int i = 0; i < tracks.length(); i++) {
			try {
				baseEntry = parseEntry(tracks.getJSONObject(i));
				// Only track children are kept, and any other type is dropped silently. Each kept
				// track has its images replaced by the album's list, so a track shows the album
				// art.
				if (baseEntry instanceof TrackEntry) {
					TrackEntry trackEntry = (TrackEntry) baseEntry;
					trackEntry.setImages(album.getImages());
					album.add(trackEntry);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "parseEntry error: "+i+"\nentry:"+tracks.getJSONObject(i).toString().substring(0, tracks.getJSONObject(i).toString().length()>48?48:tracks.getJSONObject(i).toString().length()));
			}
		}
		return album;
	}
	
	/**
	 * Playlist page: title, url and content.entries are required. The tracks count is taken from
	 * the JSON rather than counted from the parsed children.
	 */
	private static PlaylistEntry parsePlaylistEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		PlaylistEntry playlist;
		String title = entry.getString("title");
		String url = entry.getString("url");
		// Stays 0 when the JSON omits the count.
		int tracks = 0;
		if (entry.has("tracks")) {
			tracks = entry.getInt("tracks");
		}
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		playlist = new PlaylistEntry(entryID, title, url, tracks, images);
		// Every child type is kept here, unlike album and feed pages, which filter by type.
		JSONArray trackJSON = entry.getJSONObject("content").getJSONArray("entries");
		NormalEntry baseEntry;
		for (int i = 0; i < trackJSON.length(); i++) {
			try {
				baseEntry = parseEntry(trackJSON.getJSONObject(i));
				playlist.add(baseEntry);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "parseEntry error: "+i+"\nentry:"+trackJSON.getJSONObject(i).toString().substring(0, trackJSON.getJSONObject(i).toString().length()>48?48:trackJSON.getJSONObject(i).toString().length()));
			}
		}
		return playlist;
	}
	
	/**
	 * Feed page: title and url are required, and images are optional. Episodes and pagination come
	 * from the first child only; any further children are ignored.
	 */
	private static FeedEntry parseFeedEntry(JSONObject entry, EntryID entryID) 
			throws JSONException{
		FeedEntry feed;
		String title = entry.getString("title");
		String url = entry.getString("url");
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		feed = new FeedEntry(entryID, title, url, images);
		JSONArray content = entry.getJSONObject("content").getJSONArray("entries");
		BaseEntry baseEntry;
		// With an empty entries array, the feed has no episodes and no pagination.
		if (content.length()!=0) {
			// episodes and pagination are nested in the first entry's content
			JSONObject jsonObject = content.getJSONObject(0).getJSONObject("content");
			if (jsonObject.has("entries")) {
				JSONArray entries = jsonObject.getJSONArray("entries");
				for (int i = 0; i < entries.length(); i++) {
					try {
						baseEntry = parseEntry(entries.getJSONObject(i));
						
						// Non-episode children are skipped. Each episode takes the feed's images,
						// replacing whatever it had.
						if (baseEntry instanceof EpisodeEntry) {
							EpisodeEntry episodeEntry = (EpisodeEntry) baseEntry;
							episodeEntry.setImages(feed.getImages());
							feed.add(episodeEntry);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(TAG, "parseEntry error: "+i+"\nentry:"+String.valueOf(entries.opt(i)).substring(0, String.valueOf(entries.opt(i)).length()>48?48:String.valueOf(entries.opt(i)).length()));
					}
				}
			}
			if (jsonObject.has("pagination")) {
				String prevLink = "";
				String nextLink = "";
				JSONObject pagination = jsonObject.getJSONObject("pagination");
				if (pagination.has("next")) {
					nextLink = pagination.getString("next");
				}
				if (pagination.has("prev")) {
					prevLink = pagination.getString("prev");
				}
				// A missing link stays an empty string. For example, {"next":"u2"} gives next "u2"
				// and an empty prev, while the third Pagination argument is always null here.
				feed.setPagination(new Pagination(nextLink, prevLink, null));
			}
		}
		
		
		return feed;
	}
	
	/**
	 * Title and url default to empty, content is required, and entries and pagination are
	 * optional. A content block with only pagination therefore yields an empty listing that can
	 * still page.
	 */
	private static ListingEntry parseListingEntry(JSONObject entry, EntryID entryID) 
			throws JSONException {
		ListingEntry listing;
		String title = "";
		if (entry.has("title")) {
			title = entry.getString("title");
		}
		String url = "";
		if (entry.has("url")) {
			 url = entry.getString("url");
		}
		listing = new ListingEntry(entryID, title, url);
		JSONObject content = entry.getJSONObject("content");
		NormalEntry normalEntry;
		if (content.has("entries")) {
			JSONArray entries = content.getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				try {
					normalEntry = parseEntry(entries.getJSONObject(i));
					// Children whose EntryID reports isHiden are left out of the listing. Nested
					// listings built by getListingEntry do not apply this filter.
					if (!normalEntry.getEntryID().isHiden()) {
						listing.add(normalEntry);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "parseEntry error: "+i+"\nentry:"+String.valueOf(entries.opt(i)).substring(0, String.valueOf(entries.opt(i)).length()>48?48:String.valueOf(entries.opt(i)).length()));
				}
			}
		}
		if (content.has("pagination")) {
			String prevLink = "";
			String nextLink = "";
			JSONObject pagination = content.getJSONObject("pagination");
			if (pagination.has("next")) {
				nextLink = pagination.getString("next");
			}
			if (pagination.has("prev")) {
				prevLink = pagination.getString("prev");
			}
			listing.setPagination(new Pagination(nextLink, prevLink, null));
		}
		return listing;
	}
	
	/**
	 * Adds detail to a track the caller already holds. If the id's data type is not "track", it
	 * returns without touching the entry.
	 */
	public static void parseTrackEntryDetail(String data, TrackEntry entry) throws JSONException {
		JSONObject jsonObject = new JSONObject(data);
		EntryID entryID = getEntryID(jsonObject);
		if (!entryID.getDataType().equals("track")) {
			return;
		}
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (jsonObject.has("actions")) {
			JSONArray actions = jsonObject.getJSONArray("actions");
			for (int i = 0; i < actions.length(); i++) {
				// A failing action throws before setActions runs, so the entry is left unchanged.
				// A stream failure, by contrast, happens after the actions are already set.
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		entry.setActions(actionEntries);
		
		List<StreamEntry> streamEntries = new ArrayList<StreamEntry>();
		if (jsonObject.has("streams")) {
			JSONArray streams = jsonObject.getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				streamEntries.add(getStreamEntry(streams.getJSONObject(i)));
			}
		}
		entry.addStreams(streamEntries);
		
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (jsonObject.has("images")) {
			try {
				imagesJSON = jsonObject.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+jsonObject.toString());
			}
		}
		// Images are set even when the reply has none, so the track's previous images are replaced
		// by an empty list in that case.
		entry.setImages(images);
	}

	
	/**
	 * Radio counterpart of parseTrackEntryDetail. It does the same type check and sets actions and
	 * streams, adds an optional description and does not touch images.
	 */
	public static void parseRadioEntryDetail(String data, RadioEntry entry) throws JSONException {
		
		JSONObject jsonObject = new JSONObject(data);
		EntryID entryID = getEntryID(jsonObject);
		if (!entryID.getDataType().equals("radio")) {
			return;
		}
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (jsonObject.has("actions")) {
			JSONArray actions = jsonObject.getJSONArray("actions");
			for (int i = 0; i < actions.length(); i++) {
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		entry.setActions(actionEntries);
		
		if (jsonObject.has("description")) {
			entry.setDescription(jsonObject.getString("description"));
		}
		
		List<StreamEntry> streamEntries = new ArrayList<StreamEntry>();
		if (jsonObject.has("streams")) {
			JSONArray streams = jsonObject.getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				streamEntries.add(getStreamEntry(streams.getJSONObject(i)));
			}
		}
		entry.addStreams(streamEntries);
	}
	
	/**
	 * Stores the reply's required url as the stream's redirect url. No id or type check is made.
	 */
	public static void parseStreamDetail(String data, StreamEntry entry) throws JSONException {
		JSONObject jsonObject = new JSONObject(data);
		String url = jsonObject.getString("url");
		entry.setRedirectUrl(url);
	}

	/**
	 * The object's title and url become the second and third ActionableEntry arguments. Its
	 * actions are then parsed, and any single failing action aborts the whole call.
	 */
	public static ActionableEntry parseActionableEntry(String data) throws JSONException {
		JSONObject jsonObject = new JSONObject(data);
		EntryID entryID = getEntryID(jsonObject);
		String type = jsonObject.getString("title");
		String action = jsonObject.getString("url");
		ActionableEntry entry = new ActionableEntry(entryID, type, action);
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (jsonObject.has("actions")) {
			JSONArray actions = jsonObject.getJSONArray("actions");
			for (int i = 0; i < actions.length(); i++) {
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		entry.setActions(actionEntries);
		return entry;
	}
	
	
	/**
	 * Only the id is required here. Title and url default to empty, and the codec stays null when
	 * absent, so consumers of StreamEntry must allow a null codec.
	 */
	private static StreamEntry getStreamEntry(JSONObject json) throws JSONException{
			
		EntryID entryID = getEntryID(json);
		String title = "";
		String url = "";
		if (json.has("title")) {
			 title = json.getString("title");
		}
		if (json.has("url")) {
			 url = json.getString("url");
		}
		CodecProperty codecProperty = null;
		if (json.has("codec")) {
			 codecProperty = getCodecProperty(json.getJSONObject("codec"));
		}
		return new StreamEntry(entryID, title, url, codecProperty);
	}
	
	/**
	 * Both name and bitrate are required; a codec object missing either makes the enclosing stream
	 * fail.
	 */
	private static CodecProperty getCodecProperty(JSONObject json) throws JSONException {
		String codecName = json.getString("name");
		int bitrate = json.getInt("bitrate");
		return new CodecProperty(codecName, bitrate);
	}
	
	/**
	 * An action's title and url are both required and passed in that order.
	 */
	private static ActionEntry getActionEntry(JSONObject jsonAction) throws JSONException {
		EntryID actionEntryID = getEntryID(jsonAction);
		String type = jsonAction.getString("title");
		String action = jsonAction.getString("url");
		return new ActionEntry(actionEntryID, type, action);
	}
	
	/**
	 * The id array's positions come from JsonTokens. The service and data type must be strings,
	 * and the raw id element is turned into a string.
	 */
	private static EntryID getEntryID(JSONObject entry) throws JSONException {
		JSONArray idJSONArray = entry.getJSONArray("id");
		String service = idJSONArray.getString(JsonTokens.SERVICE_TYPE_INDEX);
		String type = idJSONArray.getString(JsonTokens.DATA_TYPE_INDEX);
		// Using toString here lets a numeric id work too; 42 becomes "42", where getString would
		// be used for the other two slots.
		String id = idJSONArray.get(JsonTokens.ID_TYPE_INDEX).toString();
		return new EntryID(service, type, id);
	}
	
	/*
	 * Parse a single entry according to its data type
	 * */
	private static NormalEntry parseEntry(JSONObject entry) throws JSONException {
		// Each branch maps one data type to its get* builder, and any unmatched type becomes a
		// plain NormalEntry. Exceptions propagate to the calling loop, which skips that child.
		EntryID entryID = getEntryID(entry);
		NormalEntry mediaEntry;
		if (entryID.getDataType().equals("listing")) {
			mediaEntry = getListingEntry(entryID, entry);
		} else if (entryID.getDataType().equals("service")) {
			mediaEntry = getServiceEntry(entryID, entry);
		} else if (entryID.getDataType().equals("directory")) {
			mediaEntry = getDirectoryEntry(entryID, entry);
		}else if (entryID.getDataType().equals("radio")) {
			mediaEntry = getRadioEntry(entryID, entry);
		}  else if (entryID.getDataType().equals("feed")) {
			mediaEntry = getFeedEntry(entryID, entry);
		}else if (entryID.getDataType().contains("episode")) {
			mediaEntry = getEpisodeEntry(entryID, entry);
		}else if (entryID.getDataType().equals("artist")) {
			mediaEntry = getArtistEntry(entryID, entry);
		}else if (entryID.getDataType().equals("track")) {
			mediaEntry = getTrackEntry(entryID, entry);
		}else if (entryID.getDataType().equals("playlist")) {
			mediaEntry = getPlaylistEntry(entryID, entry); 
		}  else if (entryID.getDataType().equals("album")) {
			mediaEntry = getAlbumEntry(entryID, entry);
		} else {
			// The fallback still needs title and url, so an unknown type missing either one is
			// skipped by the caller.
			mediaEntry = getNormalEntry(entryID, entry);
		}
		return mediaEntry;
	}

	/**
	 * Album summary as it appears inside a list. It has no content or tracks, only title, url,
	 * optional images and an optional artist.
	 */
	private static NormalEntry getAlbumEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry
				.getString("url");
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON
							.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		AlbumEntry album = new AlbumEntry(entryID, title, url, images);
		if (entry.has("artist")) {
			AlbumArtistEntry albumArtistEntry = getAlbumArtistEntry(entry.getJSONObject("artist"));
			album.setArtist(albumArtistEntry);
		}
		
		return album;
	}

	/**
	 * A lenient playlist summary: title, url and tracks all have defaults, so only the id array is
	 * required.
	 */
	private static NormalEntry getPlaylistEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = "";
		if (entry.has("title")) {
			title = entry.getString("title");
		}
		String url = "";
		if (entry.has("url")) {
			url = entry.getString("url");
		}
		int tracks = 0;
		if (entry.has("tracks")) {
			tracks = entry.getInt("tracks");
		}
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON
							.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		PlaylistEntry playlist = new PlaylistEntry(entryID, title,
				url, tracks, images);
		
		
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (entry.has("actions")) {
			JSONArray actions = entry.getJSONArray("actions");
			for (int i = 0; i <actions.length(); i++) {
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		playlist.setActions(actionEntries);
		return playlist;
	}

	/**
	 * Title, url and duration are required; images, streams, artist and actions are optional. A
	 * failing stream or action fails the whole track, which the parent loop then skips.
	 */
	private static NormalEntry getTrackEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON
							.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		List<StreamEntry> streams = new ArrayList<StreamEntry>();
		if (entry.has("streams")) {
			JSONArray streamsJSON = entry.getJSONArray("streams");
			for (int j = 0; j < streamsJSON.length(); j++) {
				streams.add(getStreamEntry(streamsJSON.getJSONObject(j)));
			}
		}
		// Unlike episodes, which default to 0, a track without duration throws here.
		int duration = entry.getInt("duration");
		TrackEntry track = new TrackEntry(entryID, title, url
				, "", images, duration);
		track.addStreams(streams);
		if (entry.has("artist")) {
			TrackArtistEntry trackArtistEntry = getTrackArtistEntry(entry.getJSONObject("artist"));
			track.setArtist(trackArtistEntry);
		}
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (entry.has("actions")) {
			JSONArray actions = entry.getJSONArray("actions");
			for (int i = 0; i <actions.length(); i++) {
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		track.setActions(actionEntries);
		
		return track;
	}

	/**
	 * The id is required, while title and url fall back to empty strings.
	 */
	private static AlbumArtistEntry getAlbumArtistEntry(JSONObject entry) throws JSONException {
		EntryID entryID = getEntryID(entry);
		String title;
		String url;
		if (entry.has("title")) {
			title = entry.getString("title");
		} else {
			title = "";
		}
		if (entry.has("url")) {
			url = entry.getString("url");
		} else {
			url = "";
		}
		return new AlbumArtistEntry(entryID, title, url);
	}
	
	/**
	 * Same rules as getAlbumArtistEntry, but it builds a TrackArtistEntry.
	 */
	private static TrackArtistEntry getTrackArtistEntry(JSONObject entry) throws JSONException {
		EntryID entryID = getEntryID(entry);
		String title;
		String url;
		if (entry.has("title")) {
			title = entry.getString("title");
		} else {
			title = "";
		}
		if (entry.has("url")) {
			url = entry.getString("url");
		} else {
			url = "";
		}
		return new TrackArtistEntry(entryID, title, url);
	}

	/**
	 * Artist summary: every field is optional except the id.
	 */
	private static NormalEntry getArtistEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title;
		String url = "";
		if (entry.has("title")) {
			 title = entry.getString("title");
		} else {
			title = "";
		}
		if (entry.has("url")) {
			url = entry.getString("url");
		}
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		return new ArtistEntry(entryID, title, url, images);
	}

	/**
	 * Nested listing: content and entries are both required, and each child is parsed recursively
	 * through parseEntry.
	 */
	private static NormalEntry getListingEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = "";
		if (entry.has("title")) {
			 title = entry.getString("title");
		}
		String url = "";
		if (entry.has("url")) {
			 url = entry.getString("url");
		}
		ListingEntry listingEntry = new ListingEntry(entryID, title, url);
		JSONObject content = entry.getJSONObject("content");
		NormalEntry baseEntry;
		JSONArray entries = content.getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++) {
			try {
				baseEntry = parseEntry(entries.getJSONObject(i));
				listingEntry.add(baseEntry);
			} catch (JSONException e) {
				// This log prints the whole failing child, unlike the 48-character cut used by the
				// page builders.
				Log.e(TAG, "parseEntry error: "+i+"\nentry:"+String.valueOf(entries.opt(i)));
			}
		}
		return listingEntry;
	}

	/**
	 * The streams array is required, so an episode without it throws and is skipped by its caller.
	 */
	private static NormalEntry getEpisodeEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		int duration = 0;
		if (entry.has("duration")) {
 			duration = entry.getInt("duration");
		}
		EpisodeEntry episodeEntry = new EpisodeEntry(entryID, title, url, duration);
		List<StreamEntry> streamList = new ArrayList<StreamEntry>();
		JSONArray streamJSONArray = entry.getJSONArray("streams");
		for (int j = 0; j < streamJSONArray.length(); j++) {
			streamList.add(getStreamEntry(streamJSONArray
					.getJSONObject(j)));
		}
		episodeEntry.addStreams(streamList);
		return episodeEntry;
	}

	/**
	 * Feed summary with title, url and optional images; its episodes are only filled in by
	 * parseFeedEntry.
	 */
	private static FeedEntry getFeedEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		JSONArray imagesJSON;
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		return new FeedEntry(entryID, title, url,images);
	}

	/**
	 * Fallback entry for unmatched data types; title and url are both required.
	 */
	private static NormalEntry getNormalEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		return new NormalEntry(entryID, title, url);
	}

	/**
	 * Title and url are required. The slogan defaults to empty, and images and actions are
	 * optional.
	 */
	private static NormalEntry getRadioEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		String slogan = "";
		if (entry.has("slogan")) {
			slogan = entry.getString("slogan");
		}
		List<ImageProperty> images = new ArrayList<ImageProperty>();
		JSONArray imagesJSON;
		if (entry.has("images")) {
			try {
				imagesJSON = entry.getJSONArray("images");
				for (int j = 0; j < imagesJSON.length(); j++) {
					images.add(getImageProperty(imagesJSON.getJSONObject(j)));
				}
			} catch (JSONException e) {
				Log.w(TAG, "parse images error: "+entry.toString());
			}
		}
		
		RadioEntry radioEntry = new RadioEntry(entryID, title, url,
				slogan, images);
		
		List<ActionEntry> actionEntries = new ArrayList<ActionEntry>();
		if (entry.has("actions")) {
			JSONArray actions = entry.getJSONArray("actions");
			for (int i = 0; i <actions.length(); i++) {
				actionEntries.add(getActionEntry(actions.getJSONObject(i)));
			}
		}
		radioEntry.setActions(actionEntries);
		
		return radioEntry;
	}


	/**
	 * The src key takes precedence over url, and the address stays empty if neither is present.
	 * Width and height are required, so a missing size throws to the caller's image loop.
	 */
	private static ImageProperty getImageProperty(JSONObject imageJSON) throws JSONException {
		String imgURL = "";
		if (imageJSON.has("src")) {
			imgURL = imageJSON.getString("src");
		}else if (imageJSON.has("url")) {
			imgURL = imageJSON.getString("url");
		}
		int imgWidth = imageJSON.getInt("width");
		int imgHeight = imageJSON.getInt("height");
		return new ImageProperty(imgURL,
				imgWidth, imgHeight);
	}
	
	/**
	 * Directory child: the title and url are both required.
	 */
	private static NormalEntry getDirectoryEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		return new DirectoryEntry(entryID,
				title, url);
	}
	
	/**
	 * Service child: the title and url are both required.
	 */
	private static NormalEntry getServiceEntry(EntryID entryID, JSONObject entry) 
			throws JSONException {
		String title = entry.getString("title");
		String url = entry.getString("url");
		return new ServiceEntry(entryID,
				title, url);
	}
}

/*
 * Builds an in-memory tree of DIDL containers for an audio media server, keyed by string ids in a
 * HashMap. The constructor first creates the root container with id "0", then buildContentTree
 * hangs the Albums, Artists, Genres, optional Folder and Tracks containers directly under it.
 * addNode both registers a node for lookup and attaches it to its parent. Ids are plain strings
 * joined with SEPARATOR, so getNode and hasNode find exactly the strings that were registered.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.dms.model.TrackContainer;

import java.util.HashMap;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Album;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.GenreContainer;
import org.fourthline.cling.support.model.container.PersonContainer;
import org.fourthline.cling.support.model.container.StorageFolder;

public class ContentTree {
	
	public static final String ROOT_ID = "0";
	public static final String SEPARATOR = "/";


	// base
	public static final String AUDIO_ID = SEPARATOR + "external"
			+ SEPARATOR + "audio" + SEPARATOR;
	
	// audio 
	public static final String AUDIO_FOLDER_ID = AUDIO_ID + "folder";
	public static final String AUDIO_FOLDER_TITLE = "Folder";
	/**
	 * Each id is AUDIO_ID plus a suffix, so this one is "/external/audio/tracks"; each *_TITLE is
	 * the display title of the container with the matching id.
	 */
	public static final String AUDIO_TRACKS_ID = AUDIO_ID + "tracks";
	public static final String AUDIO_TRACKS_TITLE = "All Tracks";
	public static final String AUDIO_ARTISTS_ID = AUDIO_ID + "artists";
	public static final String AUDIO_ARTISTS_TITLE = "Artists";
	public static final String AUDIO_ALBUMS_ID = AUDIO_ID + "albums";
	public static final String AUDIO_ALBUMS_TITLE = "Albums";
	public static final String AUDIO_GENRES_ID = AUDIO_ID + "genres";
	public static final String AUDIO_GENRES_TITLE = "Genres";
	public static final String AUDIO_ALBUMART_ID = AUDIO_ID + "albumart";

	public static final String AUDIO_PLAYLIST_ID = AUDIO_ID + "playlist";
	public static final String AUDIO_PLAYLIST_TITLE = "Playlists";

	/**
	 * Resolves to "/external/audio/artists/all", one level below AUDIO_ARTISTS_ID;
	 * buildContentTree does not register it.
	 */
	public static final String AUDIO_ARTISTS_TRACKS_ID = AUDIO_ID + "artists"
			+ SEPARATOR + "all";

	/**
	 * Flat index of every registered node, the root included; parent/child links live in the
	 * ContentNode objects themselves.
	 */
	private HashMap<String, ContentNode> contentMap = new HashMap<String, ContentNode>();
	private ContentNode rootNode;

	/**
	 * Joins prefix and baseURL with a single separator and no escaping, e.g.
	 * ("/external/audio/albums", "x") gives "/external/audio/albums/x".
	 */
	public static String getContentId(String prefix, String baseURL) {
		StringBuffer id = new StringBuffer(prefix);
		id.append(SEPARATOR);
		id.append(baseURL);
		return id.toString();
	}

	/**
	 * The root must exist before buildContentTree runs, because every top-level container is
	 * attached to rootNode.
	 */
	public ContentTree(boolean supportFolder) {
		rootNode = createRootNode();
		buildContentTree(supportFolder);
	}

	public ContentTree() {
		this(false);
	}

	private ContentNode createRootNode() {
		Container dir = new Container();
		dir.setId(ROOT_ID);
		// Under the ContentDirectory convention the root reports "-1" as its parent, since it has
		// none.
		dir.setParentID("-1");
		dir.setTitle("Media Server root directory");
		// Every DIDL object needs a class; without it the root cannot be written as DIDL.
		dir.setClazz(new DIDLObject.Class("object.container"));
		dir.setCreator("Platin MediaServer");
		dir.setRestricted(true);
		dir.setSearchable(true);
		dir.setWriteStatus(WriteStatus.NOT_WRITABLE);
		// The count starts at 0; addNode never updates child counts.
		dir.setChildCount(0);

		ContentNode node = new ContentNode(ROOT_ID, dir);
		contentMap.put(ROOT_ID, node);
		return node;
	}

	public ContentNode getRootNode() {
		return rootNode;
	}

	/**
	 * Returns null for an id that was never registered.
	 */
	public ContentNode getNode(String id) {
		if (contentMap.containsKey(id) == true)
			return contentMap.get(id);
		else
			return null;
	}

	public boolean hasNode(String id) {
		return contentMap.containsKey(id);
	}

	/**
	 * A null parent only registers the node for lookup by id and links it nowhere; an existing id
	 * is overwritten in the map.
	 */
	public void addNode(String id, ContentNode node, ContentNode parentNode) {
		contentMap.put(id, node);
		if (parentNode == null)
			return;
		parentNode.addChild(node);
	}

	private void buildContentTree() {
		this.buildContentTree(false);
	}

	/**
	 * Adds the top-level containers in a fixed order: Albums, Artists, Genres, Folder when
	 * enabled, then Tracks.
	 */
	private void buildContentTree(boolean supportFolder) {

		ContentNode node = null;
		// The same zero count is given to every container created below.
		Integer childCount = Integer.valueOf(0);
		// Albums
		{
			Container dir = new Album();
			dir.setId(AUDIO_ALBUMS_ID);
			dir.setTitle(AUDIO_ALBUMS_TITLE);
			dir.setCreator("Platin MediaServer");
			dir.setRestricted(true);
			dir.setSearchable(false);
			dir.setWriteStatus(WriteStatus.NOT_WRITABLE);
			dir.setChildCount(childCount);
			node = new ContentNode(dir.getId(), dir);
			addNode(node.getId(), node, rootNode);
		}

		// Artists
		{
			Container dir = new PersonContainer();
			dir.setId(AUDIO_ARTISTS_ID);
			dir.setTitle(AUDIO_ARTISTS_TITLE);
			dir.setCreator("Platin MediaServer");
			dir.setRestricted(true);
			dir.setSearchable(false);
			dir.setWriteStatus(WriteStatus.NOT_WRITABLE);
			dir.setChildCount(childCount);
			node = new ContentNode(dir.getId(), dir);
			addNode(node.getId(), node, rootNode);
		}

		// Genres
		{
			Container dir = new GenreContainer();
			dir.setId(AUDIO_GENRES_ID);
			dir.setTitle(AUDIO_GENRES_TITLE);
			dir.setCreator("Platin MediaServer");
			dir.setRestricted(true);
			dir.setSearchable(false);
			dir.setWriteStatus(WriteStatus.NOT_WRITABLE);
			dir.setChildCount(childCount);
			node = new ContentNode(dir.getId(), dir);
			addNode(node.getId(), node, rootNode);
		}

		// The Folder container exists only when the tree was built with supportFolder true, so a
		// lookup of AUDIO_FOLDER_ID returns null otherwise.
		if (supportFolder) {
			// Folder
			Container dir = new StorageFolder();
			dir.setId(AUDIO_FOLDER_ID);
			dir.setTitle(AUDIO_FOLDER_TITLE);
			dir.setCreator("Platin MediaServer");
			dir.setRestricted(true);
			dir.setSearchable(false);
			dir.setWriteStatus(WriteStatus.NOT_WRITABLE);
			dir.setChildCount(childCount);
			node = new ContentNode(dir.getId(), dir);
			addNode(node.getId(), node, rootNode);
		}

		// Tracks
		{
			// Tracks uses the project's TrackContainer type rather than a stock library container
			// class.
			Container trackContainer = new TrackContainer();
			trackContainer.setId(AUDIO_TRACKS_ID);
			trackContainer.setTitle(AUDIO_TRACKS_TITLE);
			trackContainer.setCreator("Platin MediaServer");
			trackContainer.setRestricted(true);
			trackContainer.setSearchable(false);
			trackContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
			trackContainer.setChildCount(childCount);
			node = new ContentNode(trackContainer.getId(), trackContainer);
			addNode(node.getId(), node, rootNode);
		}

	}

}

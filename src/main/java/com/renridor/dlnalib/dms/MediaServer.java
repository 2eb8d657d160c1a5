/*
 * Builds a UPnP media server device from the Android MediaStore audio library and serves its files
 * over a helper HTTP server. A static create call builds the single instance. Construction reads
 * the Wi-Fi address, builds the content tree and the device, then starts a background scan. The
 * scan fills artist, album, genre and track containers (plus a folder view when enabled) and only
 * then registers the device with the UPnP registry. Callers must call start() separately to start
 * the HTTP server; dispose() stops it and clears the instance so create can build a new one.
 */
package com.renridor.dlnalib.dms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;

import com.renridor.dlnalib.HsUtil;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dms.model.TrackContainer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.MusicTrack;

public class MediaServer {
	private final static String TAG = MediaServer.class.getSimpleName();

	/**
	 * Maps file extensions to MIME types and is filled once by the static block below.
	 */
	static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		// StringTokenizer splits on spaces and tabs, so the tokens alternate extension and type,
		// for example "mp3" then "audio/mpeg". The loop takes two tokens per pass, so an odd token
		// count would throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer("css		text/css " + "js			text/javascript " +
				"htm		text/html " + "html		text/html " + "txt		text/plain " + "asc		text/plain " +
				"gif		image/gif " + "jpg		image/jpeg " + "jpeg		image/jpeg " + "png		image/png " +
				"mp3		audio/mpeg " + "wav		audio/wav " + "flac		audio/x-flac " + "wma		audio/x-ms-wma " +
				"m3u		audio/mpeg-url " + "m4a		audio/mp4 " + "aac		audio/mp4 " + "aiff		audio/x-aiff " +
				"pdf		application/pdf " + "doc		application/msword " + "ogg		application/ogg " +
				"zip		application/octet-stream " + "exe		application/octet-stream " +
				"class		application/octet-stream ");
		while (st.hasMoreTokens())
			MIME_TYPES.put(st.nextToken(), st.nextToken());
	}

	/**
	 * Default HTTP port used only by the two-argument create.
	 */
	private static int HTTP_PORT = 57421;

	/**
	 * Single instance, set by the first create call and cleared by dispose.
	 */
	private static MediaServer mediaServer = null;

	private String wifiIpAddress;
	private int httpPort;
	private String uriPrefix;
	private Context context;
	private UpnpService upnpService;
	private ContentTree contentTree;
	private LocalDevice localDevice;
	private ContentHttpServer contentServer;
	private boolean showFolderView = false;

	private MediaServer() {
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            a android context
	 * @param upnpService
	 *            a upnp service
	 * @param httpPort
	 *            port of the content http server
	 * @param showFolderView
	 *            whether tracks are also listed by folder
	 * @throws ValidationException
	 */
	private MediaServer(Context context, UpnpService upnpService, int httpPort, boolean showFolderView) throws ValidationException {
		// The Wi-Fi address is read once here, so URIs built during the scan keep it even if the
		// address changes later.
		this.context = context;
		this.upnpService = upnpService;
		this.httpPort = httpPort;
		wifiIpAddress = HsUtil.getWifiIpv4Address(context);
		uriPrefix = "http://" + wifiIpAddress + ":" + httpPort;
		this.showFolderView = showFolderView;
		this.contentTree = new ContentTree(showFolderView);

		// The content server is only built here; it does not listen until start() is called.
		contentServer = new ContentHttpServer(httpPort);
		// The device must exist before the scan runs, because the scan thread registers it when it
		// finishes.
		localDevice = buildLocalDevice();
		scanMediaStore(context.getContentResolver());
	}

	private MediaServer(Context context, UpnpService upnpService, int httpPort) throws ValidationException {
		this(context, upnpService, httpPort, false);
	}

	/**
	 * Adds all items of MediaStore
	 * 
	 * @param contentResolver
	 *            a content resolver
	 */
	private void scanMediaStore(final ContentResolver contentResolver) {
		// Scanning runs on its own thread so the constructor returns at once. Any exception,
		// including a failing query or missing column, is only printed, and the device then stays
		// unregistered.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Order matters: albums attach themselves to artist nodes, and tracks look up
					// album, artist and genre nodes. Those containers must therefore exist first,
					// or the links are silently skipped.
					scanArtists(contentResolver);
					scanAlbums(contentResolver);
					scanGenres(contentResolver);
					scanAllTracks(contentResolver);
					upnpService.getRegistry().addDevice(localDevice);
					LogUtil.d(TAG, "Local DMS added, " + localDevice.toString());
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Adds all albums of MediaStore
	 * 
	 * @param contentResolver
	 *            a content resolver
	 */
	private void scanAlbums(ContentResolver contentResolver) {
		// Creates one MusicAlbum container per MediaStore album under the albums container and
		// also links it under its artist.
		String[] projection = {
				BaseColumns._ID,
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST_ID,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM_ART
		};

		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		// A null cursor or an empty result closes the cursor and adds no albums.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return;
		}

		ContentNode albumsContainer = contentTree.getNode(ContentTree.AUDIO_ALBUMS_ID);
		int size = cursor.getCount();

		int colId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
		int colAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
		int colArtistId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST_ID);
		int colArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
		int colAlbumArt = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);

		// Runs getCount() times, moving to the next row at the end of each pass.
		while (size-- > 0) {
			int id = cursor.getInt(colId);
			String album = cursor.getString(colAlbum);
			String artistId = cursor.getString(colArtistId);
			String artist = cursor.getString(colArtist);
			String albumArt = cursor.getString(colAlbumArt);

			LogUtil.v(TAG, "album: " + id + ", " + album + ", " + artistId + ", " + artist + ", " + albumArt);

			MusicAlbum musicAlbum = new MusicAlbum();
			musicAlbum.setId(ContentTree.getContentId(ContentTree.AUDIO_ALBUMS_ID, "" + id));
			musicAlbum.setTitle(album);
			musicAlbum.setCreator(artist);
			musicAlbum.setRestricted(true);
			musicAlbum.setSearchable(true);
			musicAlbum.setWriteStatus(WriteStatus.NOT_WRITABLE);
			musicAlbum.setChildCount(0);
			musicAlbum.setArtists(new PersonWithRole[] { new PersonWithRole(artist) });
			// The album-art URI is the server prefix plus the album's content id. The node keeps
			// the ALBUM_ART path as its third argument.
			musicAlbum.setAlbumArtURIs(new URI[] { URI.create(uriPrefix + musicAlbum.getId()) });

			ContentNode albumContainer = new ContentNode(musicAlbum.getId(), musicAlbum, albumArt);

			// Adds album to artist
			if (artistId != null) {
				String uArtistId = ContentTree.getContentId(ContentTree.AUDIO_ARTISTS_ID, artistId);
				ContentNode artistContainerNode = contentTree.getNode(uArtistId);
				if (artistContainerNode != null)
					artistContainerNode.addChild(albumContainer);
			}

			contentTree.addNode(albumContainer.getId(), albumContainer, albumsContainer);

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Adds all artists of MediaStore
	 * 
	 * @param contentResolver
	 *            a content resolver
	 */
	private void scanArtists(ContentResolver contentResolver) {
		// Creates one MusicArtist container per artist, each holding an "All Tracks" child
		// container.
		String[] projection = {
				BaseColumns._ID,
				MediaStore.Audio.Artists.ARTIST
		};

		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection,
				null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return;
		}

		ContentNode artistsContainer = contentTree.getNode(ContentTree.AUDIO_ARTISTS_ID);
		int size = cursor.getCount();

		int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
		int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);

		while (size-- > 0) {
			int id = cursor.getInt(idColumn);
			String artist = cursor.getString(artistColumn);

			LogUtil.v(TAG, "artist: " + id + ", " + artist);

			MusicArtist musicArtist = new MusicArtist();
			musicArtist.setId(ContentTree.getContentId(ContentTree.AUDIO_ARTISTS_ID, "" + id));
			musicArtist.setTitle(artist);
			musicArtist.setCreator(artist);
			musicArtist.setRestricted(true);
			musicArtist.setSearchable(true);
			musicArtist.setWriteStatus(WriteStatus.NOT_WRITABLE);
			musicArtist.setChildCount(0);

			ContentNode artistNode = new ContentNode(musicArtist.getId(), musicArtist);
			contentTree.addNode(artistNode.getId(), artistNode, artistsContainer);

			// The id of this child is built from AUDIO_ARTISTS_TRACKS_ID and the artist id;
			// scanAllTracks later finds it by that id and puts the artist's tracks here.
			Container allTracksContainer = new TrackContainer();
			allTracksContainer.setId(ContentTree.getContentId(ContentTree.AUDIO_ARTISTS_TRACKS_ID, "" + id));
			allTracksContainer.setTitle("All Tracks");
			allTracksContainer.setCreator("Acme MediaServer");
			allTracksContainer.setRestricted(true);
			allTracksContainer.setSearchable(true);
			allTracksContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
			allTracksContainer.setChildCount(0);

			ContentNode allTracksContainerNode = new ContentNode(allTracksContainer.getId(), allTracksContainer);
			contentTree.addNode(allTracksContainerNode.getId(), allTracksContainerNode, artistNode);

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Creates one empty MusicGenre container per genre under the genres container; scanAllTracks
	 * fills them later.
	 */
	private void scanGenres(ContentResolver contentResolver) {
		String[] projection = {
				BaseColumns._ID,
				MediaStore.Audio.Genres.NAME
		};

		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				projection,
				null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return;
		}

		ContentNode genresContainer = contentTree.getNode(ContentTree.AUDIO_GENRES_ID);
		int size = cursor.getCount();

		int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
		int genreColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

		while (size-- > 0) {
			int id = cursor.getInt(idColumn);
			String genre = cursor.getString(genreColumn);

			LogUtil.v(TAG, "genres: " + id + ", " + genre);

			MusicGenre musicGenre = new MusicGenre();
			musicGenre.setId(ContentTree.getContentId(ContentTree.AUDIO_GENRES_ID, "" + id));
			musicGenre.setTitle(genre);
			musicGenre.setCreator(genre);
			musicGenre.setRestricted(true);
			musicGenre.setSearchable(true);
			musicGenre.setWriteStatus(WriteStatus.NOT_WRITABLE);
			musicGenre.setChildCount(0);

			ContentNode genreNode = new ContentNode(musicGenre.getId(), musicGenre);
			contentTree.addNode(genreNode.getId(), genreNode, genresContainer);

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Adds all tracks of MediaStore
	 * 
	 * @param contentResolver
	 *            a content resolver
	 */
	private void scanAllTracks(ContentResolver contentResolver) {
		// The last entry is a raw SQL subquery that reads the track's genre id from
		// audio_genres_map and exposes it as GENRES_ID. As a scalar subquery it yields a single
		// id, so each track is placed under one genre at most.
		String[] projection = {
				BaseColumns._ID,
				MediaColumns.TITLE,
				AudioColumns.IS_MUSIC,
				MediaColumns.MIME_TYPE,
				AudioColumns.DURATION,
				MediaColumns.SIZE,
				AudioColumns.TRACK,
				MediaColumns.DISPLAY_NAME,
				AudioColumns.COMPOSER,
				AudioColumns.ARTIST_ID,
				AudioColumns.ARTIST,
				AudioColumns.ALBUM_ID,
				AudioColumns.ALBUM,
				MediaColumns.DATA,
				"(SELECT genre_id FROM audio_genres_map WHERE audio._id=audio_genres_map" + ".audio_id) AS GENRES_ID"
		};

		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				AudioColumns.IS_MUSIC + "=1", null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return;
		}

		// folderContainer is checked for null before it is used, at the folder-view step.
		ContentNode folderContainer = contentTree.getNode(ContentTree.AUDIO_FOLDER_ID);
		ContentNode tracksContainer = contentTree.getNode(ContentTree.AUDIO_TRACKS_ID);

		int size = cursor.getCount();

		int colId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
		int colTitle = cursor.getColumnIndexOrThrow(MediaColumns.TITLE);
		int colMimeType = cursor.getColumnIndexOrThrow(MediaColumns.MIME_TYPE);
		int colDuration = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
		int colSize = cursor.getColumnIndexOrThrow(MediaColumns.SIZE);
		int colTrackNr = cursor.getColumnIndexOrThrow(AudioColumns.TRACK);
		int colDisplayName = cursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME);
		int colComposer = cursor.getColumnIndexOrThrow(AudioColumns.COMPOSER);

		int colArtistId = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST_ID);
		int colArtist = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
		int colAlbumId = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
		int colAlbum = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM);
		int colData = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
		int colGenreId = cursor.getColumnIndexOrThrow("GENRES_ID");

		// Each track becomes one base MusicTrack under the tracks container, plus a copy for each
		// album, artist, genre and folder container that exists for it.
		while (size-- > 0) {
			int id = cursor.getInt(colId);
			String title = cursor.getString(colTitle);
			String mimeType = cursor.getString(colMimeType);
			// DURATION is in milliseconds; it is divided by 1000 below.
			long duration = cursor.getLong(colDuration);
			long fileSize = cursor.getLong(colSize);
			int trackNr = cursor.getInt(colTrackNr);
			String displayName = cursor.getString(colDisplayName);
			String composer = cursor.getString(colComposer);

			String artistId = cursor.getString(colArtistId);
			String artist = cursor.getString(colArtist);
			String albumId = cursor.getString(colAlbumId);
			String album = cursor.getString(colAlbum);
			String data = cursor.getString(colData);
			String genreId = cursor.getString(colGenreId);

			LogUtil.v(TAG, "track: " + id + ", " + title + ", " + mimeType + ", " + duration + ", " + fileSize + ", " +
					trackNr + ", \n" + displayName + ", " + composer + ", " + artistId + ", " + artist + ", " +
					albumId + ", " + album + ", " + genreId + ", \n" + data);

			MusicTrack musicTrack = new MusicTrack();
			musicTrack.setId(ContentTree.getContentId(ContentTree.AUDIO_TRACKS_ID, "" + id));
			musicTrack.setTitle(title);
			musicTrack.setCreator(artist);
			musicTrack.setRestricted(true);
			musicTrack.setWriteStatus(WriteStatus.NOT_WRITABLE);
			musicTrack.setOriginalTrackNumber(trackNr);
			musicTrack.setAlbum(album);
			musicTrack.setArtists(new PersonWithRole[] { new PersonWithRole(artist) });

			String trackUri = uriPrefix + musicTrack.getId();
			// For example, 215000 ms becomes 215 seconds before it is formatted by cling's
			// ModelUtil.
			String durationStr = ModelUtil.toTimeString(duration / 1000);
			// Passes the MIME type, size in bytes, duration, a bitrate of 0 and the HTTP URL built
			// from the track's content id.
			Res res = new Res(mimeType, fileSize, durationStr, 0l, URI.create(trackUri).toString());
			musicTrack.getResources().add(res);

			// The ids stay empty strings when MediaStore gives no id; in that case the matching
			// node stays null and that view is skipped.
			ContentNode genreNode = null;
			String uAlbumId = "";
			String uArtistId = "";
			String uGenreId = "";

			ContentNode albumNode = null;
			if (albumId != null) {
				uAlbumId = ContentTree.getContentId(ContentTree.AUDIO_ALBUMS_ID, albumId);
				albumNode = contentTree.getNode(uAlbumId);

				// The track's album-art URI is the album's URL, the same one scanAlbums sets on
				// the album.
				musicTrack.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(uriPrefix + uAlbumId)));
			}

			ContentNode artistNode = null;
			if (artistId != null) {
				// Artist tracks go under the artist's "All Tracks" child, not under the artist
				// node itself.
				uArtistId = ContentTree.getContentId(ContentTree.AUDIO_ARTISTS_TRACKS_ID, artistId);
				artistNode = contentTree.getNode(uArtistId);
			}

			if (genreId != null) {
				uGenreId = ContentTree.getContentId(ContentTree.AUDIO_GENRES_ID, genreId);
				genreNode = contentTree.getNode(uGenreId);
				// The genre property takes its text from the title of the genre container.
				if (genreNode != null)
					musicTrack.addProperty(new DIDLObject.Property.UPNP.GENRE(genreNode.getContainer().getTitle()));
			}

			MusicTrack albumTrack;
			ContentNode albumTrackNode;

			// Each view gets its own copy of the track with an id nested under its container, for
			// example the album id plus the track id. The same file therefore has a distinct id in
			// each container, while every node keeps the same DATA path.
			if (albumNode != null) {
				albumTrack = new MusicTrack(musicTrack);
				albumTrack.setId(ContentTree.getContentId(uAlbumId, "" + id));

				albumTrackNode = new ContentNode(albumTrack.getId(), albumTrack, data);
				contentTree.addNode(albumTrackNode.getId(), albumTrackNode, albumNode);
			}

			MusicTrack artistTrack;
			ContentNode artistTrackNode;

			if (artistNode != null) {
				artistTrack = new MusicTrack(musicTrack);
				artistTrack.setId(ContentTree.getContentId(uArtistId, "" + id));

				artistTrackNode = new ContentNode(artistTrack.getId(), artistTrack, data);
				contentTree.addNode(artistTrackNode.getId(), artistTrackNode, artistNode);
			}

			MusicTrack genreTrack;
			ContentNode genreTrackNode;

			if (genreNode != null) {
				genreTrack = new MusicTrack(musicTrack);
				genreTrack.setId(ContentTree.getContentId(uGenreId, "" + id));

				genreTrackNode = new ContentNode(genreTrack.getId(), genreTrack, data);
				contentTree.addNode(genreTrackNode.getId(), genreTrackNode, genreNode);
			}

			MusicTrack folderTrack;
			ContentNode folderTrackNode;

			// Add to FolderView
			if (showFolderView && folderContainer != null) {
				folderTrack = new MusicTrack(musicTrack);
				folderTrack.setId(ContentTree.getContentId(folderContainer.getId(), "" + musicTrack.getId()));

				folderTrackNode = new ContentNode(folderTrack.getId(), folderTrack, data);
				addToFolder(folderContainer, folderTrackNode, data);
			}

			// Add to TrackView
			ContentNode trackNode = new ContentNode(musicTrack.getId(), musicTrack, data);
			contentTree.addNode(trackNode.getId(), trackNode, tracksContainer);

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Adds nodes to folderView
	 * 
	 * @param folderParentNode
	 *            parent node
	 * @param folderTrackNode
	 *            track node to add folder
	 * @param path
	 *            track path
	 */
	private void addToFolder(ContentNode folderParentNode, ContentNode folderTrackNode, String path) {
		// Walks the file path one segment at a time, reusing a StorageFolder container for each
		// directory or creating it, and attaches the track when only the file name is left. For
		// example, "/sdcard/Music/a.mp3" becomes "sdcard/Music/a.mp3", creates or reuses "sdcard",
		// recurses with "/Music/a.mp3", then "Music", and finally adds the track under "Music".
		// The path must not be null.
		if (path.startsWith("/"))
			path = path.substring(1);

		String[] parts = path.split("/");
		if (parts.length < 2) {
			contentTree.addNode(folderTrackNode.getId(), folderTrackNode, folderParentNode);
		} else {
			String id = ContentTree.getContentId(folderParentNode.getId(), parts[0]);
			// The remainder keeps its leading slash; the next call strips it.
			path = path.substring(path.indexOf('/'));
			if (contentTree.hasNode(id)) {
				ContentNode parentNode = contentTree.getNode(id);
				addToFolder(parentNode, folderTrackNode, path);
			} else {
				Container container = new StorageFolder();
				container.setId(id);
				container.setTitle(parts[0]);
				container.setCreator("Acme MediaServer");
				container.setRestricted(true);
				container.setSearchable(false);
				container.setWriteStatus(WriteStatus.NOT_WRITABLE);
				container.setChildCount(0);

				ContentNode containerNode = new ContentNode(container.getId(), container);
				contentTree.addNode(id, containerNode, folderParentNode);
				addToFolder(containerNode, folderTrackNode, path);
			}
		}
	}

	/**
	 * Builds a MediaServer version 1 device that offers the ConnectionManager and ContentDirectory
	 * services. Each service is read from its annotations and given a DefaultServiceManager, which
	 * creates the service object.
	 */
	private LocalDevice buildLocalDevice() throws ValidationException {
		String deviceName = "Media Server (" + Build.MODEL + ")";

		UDADeviceType type = new UDADeviceType("MediaServer", 1);

		DeviceDetails details = new DeviceDetails(
				deviceName,
				new ManufacturerDetails("Acme"),
				new ModelDetails(
						"Acme Media Server",
						"Acme Media Server",
						"1.0.0"));

		LocalService connectionMgrService;
		connectionMgrService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
		connectionMgrService.setManager(new DefaultServiceManager(connectionMgrService, ConnectionManagerService.class));

		LocalService contentDirService;
		contentDirService = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
		contentDirService.setManager(new DefaultServiceManager(contentDirService, ContentDirectoryService.class));

		// The UUID comes from hashes of the serial, model and fingerprint, so the same phone gets
		// the same UDN on every run.
		UUID uuid = new UUID(Build.SERIAL.hashCode(), ((long) Build.MODEL.hashCode() << 32) | Build.FINGERPRINT.hashCode());
		return new LocalDevice(new DeviceIdentity(new UDN(uuid)), type, details, new LocalService[] { connectionMgrService, contentDirService });
	}

	@Deprecated
	static public void create(Context context, UpnpService upnpService) throws ValidationException {
		// Uses the default port from HTTP_PORT.
		create(context, upnpService, HTTP_PORT);
	}

	static public void create(Context context, UpnpService upnpService, int httpPort) throws ValidationException {
		// Does nothing if an instance exists, so new arguments are ignored until dispose() is
		// called.
		if (mediaServer == null)
			mediaServer = new MediaServer(context, upnpService, httpPort);
	}

	static public void create(Context context, UpnpService upnpService, int httpPort, boolean showFolderView) throws ValidationException {
		if (mediaServer == null)
			mediaServer = new MediaServer(context, upnpService, httpPort, showFolderView);
	}

	static public MediaServer getInstance() {
		return mediaServer;
	}

	/**
	 * Stops the HTTP server and clears the instance so a later create builds a fresh one.
	 */
	static public void dispose() {
		if (mediaServer != null)
			mediaServer.stop();

		mediaServer = null;
	}

	/**
	 * Returns null when the id is not in the tree.
	 */
	public ContentNode getNode(String itemId) {
		if (contentTree.hasNode(itemId)) {
			return contentTree.getNode(itemId);
		}

		return null;
	}

	/**
	 * Start helper http server for media contents
	 */
	public void start() {
		// An IOException from starting the server is only printed, so callers are not told that it
		// failed.
		if (contentServer != null) {
			try {
				contentServer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		if (contentServer != null)
			contentServer.stop();
	}

	@Deprecated
	public InputStream getAlbumArt(String albumArtId) {
		Uri albumArtUri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/albumart"), albumArtId);
		ContentResolver contentResolver = context.getContentResolver();
		InputStream inputStream;
		try {
			inputStream = contentResolver.openInputStream(albumArtUri);
		} catch (FileNotFoundException e) {
			return null;
		}
		return inputStream;
	}
}

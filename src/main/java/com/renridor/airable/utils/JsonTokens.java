/*
 * Collects the JSON key names, ID type strings, data type names and service names used to read
 * service responses. Interface fields are implicitly public static final, so classes implementing
 * this interface can use them unqualified.
 */
package com.renridor.airable.utils;

public interface JsonTokens {
    /**
     * Base data type
     */
    String KEY_TITLE = "title";
    String KEY_IMAGES = "images";
    String KEY_TYPE = "type";
    String KEY_MESSAGE = "message";
    String KEY_CONTENT = "content";
    String KEY_PAGINATION = "pagination";
    /**
     * Images data type
     */
    String KEY_IMAGES_URL = "url";
    String KEY_IMAGES_WIDTH = "width";
    String KEY_IMAGES_HEIGHT = "height";
    String KEY_IMAGES_SRC = "src";
    /**
     * Pagination data type
     */
    String KEY_PAGINATION_NEXT = "next";
    String KEY_PAGINATION_PREV = "prev";
    /**
     * Directory/List data type
     */
    String KEY_PLAYLIST_TRACK_NO = "tracks";
    String KEY_COLLECTION = "collection";
    String KEY_FIELDS = "fields";
    String KEY_COLLECTION_OFFSET = "offset";
    String KEY_COLLECTION_LIMIT = "limit";
    String KEY_COLLECTION_SIZE = "size";
    /**
     * Accesstoken data type
     */
    String KEY_TOKEN = "token";
    String KEY_TIME = "time";
    /**
     * Service data type
     */
    String KEY_SLOGAN = "slogan";
    String KEY_CODEC = "codec";
    String KEY_BITRATE = "bitrate";
    /**
     * Service ID type
     */
    String ID_TYPE_AIRABLE = "airable";
    String ID_TYPE_ROOT_INDEX = "index";
    String ID_TYPE_SEARCH = "search";
    String ID_TYPE_LOGIN = "login";
    String ID_TYPE_LOGOUT = "logout";
    String ID_TYPE_AUTH = "oauth";
    String ID_TYPE_TUNEIN_FAVORITES = "favorites";
    String ID_TYPE_TRACK = "track";
    String ID_TYPE_ALBUM = "album";
    String ID_TYPE_ARTIST = "artist";
    String ID_TYPE_PLAYLIST = "playlist";
    String ID_TYPE_STREAMS = "streams";
    /**
     * Same strings as Cache.TIDAL_MY_MUSIC_PREFIX and Cache.DEEZER_MY_LIBRARY_PREFIX; changing one
     * set without the other makes them disagree.
     */
    String ID_TYPE_TIDAL_MY_MUSIC_PREFIX = "my.";
    String ID_TYPE_CUSTOM_SETTINGS = "custom.settings";
    String ID_TYPE_DEEZER_MY_LIBRARY_PREFIX = "library.";

    String ID_TYPE_FIELD_Q = "q";
    /**
     * Link data type
     */
    String KEY_URL = "url";
    /**
     * Feed episode data type
     */
    String KEY_SKIP = "skip";
    String KEY_SKIP_STATUS = "status";
    String KEY_SKIP_AVAILABLE = "available";
    String KEY_SKIP_URL = "url";
    /**
     * Entries
     */
    String KEY_ENTRIES = "entries";
    String KEY_ACTIONS = "actions";
    String KEY_ID = "id";
    String KEY_NAME = "name";

    /**
     * Buttons
     */
    String KEY_BUTTONS = "buttons";

    /**
     * Button fields
     */
    String KEY_FIELD_TYPE = "type";
    String KEY_FIELD_REQUIRED = "required";
    String KEY_FIELD_VALUE = "value";
    String KEY_FIELD_OPTIONS = "options";
    /**
     * Field pages
     */
    String KEY_PAGES = "pages";
    String KEY_PAGES_VALUES = "values";
    String KEY_PAGES_URL = "url";
    String KEY_PAGES_CURRENT = "current";
    /**
     * TrackEntry
     */
    String KEY_DURATION = "duration";
    String KEY_STREAMS = "streams";
    String KEY_TRACK_ARTIST = "artist";
    String KEY_TRACK_ALBUM = "album";
    String KEY_DESCRIPTION="description";

    /**
     * TrackAlbum
     */
    String KEY_ALBUM_ARTIST = "artist";
    String KEY_ALBUM_RELEASE = "release";
    /************************************************************************/
    /**
     * Data type enum
     */
    String DATA_TYPE_MESSAGE = "message";
    String DATA_TYPE_CUSTOM = "custom";
    String DATA_TYPE_LIST = "listing";
    String DATA_TYPE_SERVICE = "service";
    String DATA_TYPE_FORM = "form";
    String DATA_TYPE_NOTICE = "notice";
    String DATA_TYPE_DIRECTORY = "directory";
    String DATA_TYPE_ACCESSTOKEN = "accesstoken";
    String DATA_TYPE_ERROR = "error";
    String DATA_TYPE_RADIO="radio";
    String DATA_TYPE_PROGRAM="program";
    String DATA_TYPE_FEED="feed";
    String DATA_TYPE_FEED_EPISODE="feed.episode";
    String DATA_TYPE_EPISODE="episode";
    String DATA_TYPE_REDIRECT="redirect";
    String DATA_TYPE_PLAYLIST="playlist";
    String DATA_TYPE_TRACK="track";
    String DATA_TYPE_PLACE="place";
    String DATA_TYPE_ALBUM="album";
    String DATA_TYPE_ARTIST="artist";
    String DATA_TYPE_GENRE="genre";

    /**
     * The position of string in URL Example:
     * http://service-id/data_type/service_type/id_type/id_val
     * Note: the position start from 0
     */
    int SERVICE_TYPE_INDEX = 0;
    int DATA_TYPE_INDEX = 1;
    int ID_TYPE_INDEX = 2;

    // Service type
    /**
     * service type airable
     */
    String SERVICE_TYPE_AIRABLE = "airable";
    /**
     * service type tidal.
     */
    String SERVICE_TYPE_TIDAL = "tidal";
    /**
     * service type deezer.
     */
    String SERVICE_TYPE_DEEZER = "deezer";
    /**
     * service type qobuz.
     */
    String SERVICE_TYPE_QOBUZ = "qobuz";

}

/*
 * Keeps in-memory lookups of browsed data, with one lazily created instance each for the generic
 * service, airable, TIDAL and Deezer. Each instance holds browse entries keyed by location string,
 * playable entries by key, favorites by entry ID, the search form, and a flag recording whether
 * favorites were fetched. Location keys are segments joined by ">" starting at "root", as
 * DISABLE_LOCATION shows. removeAll depends on that format when it deletes every key containing a
 * given fragment.
 */
package com.renridor.airable.utils;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.PlayableEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache {
    public static final String ROOT_LOCATION = "root";
    public static final String SPLIT_LOCATION = ">";
    /**
     * Same strings as JsonTokens.ID_TYPE_TIDAL_MY_MUSIC_PREFIX and
     * ID_TYPE_DEEZER_MY_LIBRARY_PREFIX.
     */
    public static final String TIDAL_MY_MUSIC_PREFIX = "my.";

    /**
     * Entries by location path; ListingEntry values can be extended in place through appendToList.
     */
    private Map<String, BaseEntry> mCache;
    private Map<String, PlayableEntry> mStationCache;
    /**
     * Keyed by entry ID, so two entries with the same ID count as one favorite and the later add
     * replaces the earlier one.
     */
    private Map<String, PlayableEntry> mFavorite;
    private FormEntry mSearchEntry;
    /**
     * Changed only by setHasGetFavorite; clear and refresh leave this flag and mSearchEntry as
     * they are.
     */
    private boolean mHasGetFavorite = false;

    public static final String FAVORITES_ID = "favorites";
    public static final String HISTORY_ID = "history";
    public static final String SERVICE_LOGIN_ID = "login";
    public static final String SERVICE_LOGOUT_ID = "logout";
    public static final String TIDAL_LOGIN_LOCATION = "login";
    public static final String TIDAL_LOGOUT_LOCATION = "logout";
    public static final String DEEZER_LOGIN_LOCATION = "login";
    public static final String DEEZER_LOGOUT_LOCATION = "logout";
    public static final String DEEZER_MY_LIBRARY_PREFIX = "library.";
    public static final String DISABLE_LOCATION = "root>Search";
    public final static String ENTRY_ID_AIRABLE = "airable.custom";
    public final static String ENTRY_ID_TIDAL = "tidal";
    public final static String ENTRY_ID_DEEZER = "deezer";

    private static Cache mCacheInstanceService;
    private static Cache mCacheInstanceAirable;
    private static Cache mCacheInstanceTidal;
    private static Cache mCacheInstanceDeezer;

    /**
     * The first call to each getter builds its instance, and later calls return that same object.
     */
    public static Cache getInstanceService() {
        if (mCacheInstanceService == null) {
            mCacheInstanceService = new Cache();
        }
        return mCacheInstanceService;
    }

    public static Cache getInstanceAirable() {
        if (mCacheInstanceAirable == null) {
            mCacheInstanceAirable = new Cache();
        }
        return mCacheInstanceAirable;
    }

    public static Cache getInstanceTidal() {
        if (mCacheInstanceTidal == null) {
            mCacheInstanceTidal = new Cache();
        }
        return mCacheInstanceTidal;
    }

    public static Cache getInstanceDeezer() {
        if (mCacheInstanceDeezer == null) {
            mCacheInstanceDeezer = new Cache();
        }
        return mCacheInstanceDeezer;
    }

    private Cache() {
        mCache = new HashMap<>();
        mStationCache = new HashMap<>();
        mFavorite = new HashMap<>();
    }

    public void addFavorite(PlayableEntry station) {
        mFavorite.put(station.getEntryID().getID(), station);
    }

    public void removeFavorite(PlayableEntry station) {
        mFavorite.remove(station.getEntryID().getID());
    }

    public boolean isFavorite(PlayableEntry station) {
        return mFavorite.containsKey(station.getEntryID().getID());
    }

    public void addPlayable(String key, PlayableEntry playable) {
        mStationCache.put(key, playable);
    }

    public PlayableEntry getPlayable(String key) {
        return mStationCache.get(key);
    }

    public boolean containsPlayable(String key) {
        return mStationCache.containsKey(key);
    }

    public void add(String key, BaseEntry entry) {
        mCache.put(key, entry);
    }

    public BaseEntry get(String key) {
        return mCache.get(key);
    }

    public boolean contains(String key) {
        return mCache.containsKey(key);
    }

    public Map<String, PlayableEntry> getFavorite() {
        return mFavorite;
    }

    public FormEntry getSearchEntry() {
        return mSearchEntry;
    }

    public void setSearchEntry(FormEntry searchEntry) {
        mSearchEntry = searchEntry;
    }

    /**
     * Empties all three maps but keeps the instance, which the static getters go on returning.
     */
    public void clear() {
        if (mCache != null) {
            mCache.clear();
            mStationCache.clear();
            mFavorite.clear();
        }
    }

    /**
     * Like clear, but it puts the root entry back. With no root cached, a null value ends up under
     * the root key, so contains(ROOT_LOCATION) then returns true while get returns null.
     */
    public void refresh() {
        if (mCache != null) {
            BaseEntry rootEntry = mCache.get(ROOT_LOCATION);
            mCache.clear();
            mFavorite.clear();
            mStationCache.clear();
            mCache.put(ROOT_LOCATION, rootEntry);
        }
    }

    /**
     * Does nothing when the key is missing, maps to null, or holds something other than a
     * ListingEntry.
     */
    public void appendToList(String key, List<NormalEntry> entries) {
        if (mCache == null)
            return;
        if (mCache.get(key) == null)
            return;
        BaseEntry entry = mCache.get(key);
        if (entry instanceof ListingEntry)
            ((ListingEntry) entry).addAll(entries);
    }

    /**
     * Substring match: removeAll("root>Search") also drops "root>Search>x" and any other key
     * containing that text. Matching keys are collected first and removed afterwards, because
     * removing inside the keySet loop would throw ConcurrentModificationException.
     */
    public void removeAll(String key) {
        List<String> keys = new ArrayList<>();
        if (mCache != null) {
            for (String existKey : mCache.keySet()) {
                if (existKey.contains(key)) {
                    keys.add(existKey);
                }
            }
            for (String k : keys) {
                mCache.remove(k);
            }
        }
    }

    public boolean IsEmpty() {
        if (mCache.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the caller's map object itself, so later changes through either reference are shared.
     */
    public void setFavorite(HashMap<String, PlayableEntry> hashMap) {
        mFavorite = hashMap;
    }

    public boolean hasGetFavorite() {
        return mHasGetFavorite;
    }

    public void setHasGetFavorite(boolean hasGetFavorite) {
        mHasGetFavorite = hasGetFavorite;
    }

    /**
     * Resets the token held in UrlBuilder and empties the service, airable and TIDAL caches; the
     * instances themselves stay and are reused.
     */
    public static void clearAll() {
        UrlBuilder.TOKEN_ENTRY = null;
        Cache.getInstanceService().clear();
        Cache.getInstanceAirable().clear();
        Cache.getInstanceTidal().clear();
    }
}

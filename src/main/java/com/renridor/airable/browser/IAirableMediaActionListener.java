/*
 * Declares the callbacks fired as media actions run: a loading signal, a further page of listing
 * results, a failure carrying the failed ActionEntry and an error text, one callback per playlist
 * or favorites outcome with the affected entry, and logout completion for a service type. Only
 * declarations appear here, so when each one fires is decided by the code that calls it.
 */
package com.renridor.airable.browser;

import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.utils.AirableServicesType;

public interface IAirableMediaActionListener {
    void onActionLoading();
    void onNextPageLoad(ListingEntry results);
    void onActionFail(ActionEntry actionEntry, String error);
    void onPlaylistCreateNewResult(NormalEntry itemSdk, FormEntry playlistFormEntry);
    void onPlaylistAddToNewResult(NormalEntry itemSdk, String success);
    void onPlaylistAddToResult(NormalEntry itemSdk, FormEntry playlistFormEntry);
    void onPlaylistAddToExistResult(NormalEntry itemSdk, String success);
    void onPlaylistRemoveFromResult(NormalEntry itemSdk, String success);
    void onPlaylistDeleteResult(NormalEntry itemSdk, String success);
    void onFavoritesResult(NormalEntry itemSdk, String success, boolean isFavorite);
    void onLogoutResult(AirableServicesType airableServicesType);
}

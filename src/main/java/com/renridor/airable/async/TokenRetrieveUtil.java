package com.renridor.airable.async;

import android.util.Log;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

/**
 * Fetches a new access token in the calling (background) thread and stores it in UrlBuilder,
 * where every later request header is built from.
 */
public class TokenRetrieveUtil {
    private static final String TAG = "TokenRetrieveUtil";

    /**
     * Returns true once a new token is stored; throws when the request fails or is refused.
     */
    public static synchronized boolean requestToken() throws AccessTokenException {
        String url = UrlBuilder.getTokenRetrieveUrl();
        Log.i(TAG, "token retrieve url: " + url);
        BaseEntry entry;
        try {
            entry = TreeJsonParser.parse(HttpRequestService.getStringResponse(url), null);
        } catch (Exception e) {
            throw new AccessTokenException("token request failed", e);
        }
        if (!(entry instanceof AccessTokenEntry)) {
            throw new AccessTokenException("token refused");
        }
        UrlBuilder.refreshAccessToken((AccessTokenEntry) entry);
        return true;
    }
}

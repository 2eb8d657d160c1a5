/*
 * Performs a favorites action with two requests on a background thread. First it calls the action
 * URL, whose reply must parse to a MessageEntry. Then it calls the entry's own URL, whose reply
 * supplies a fresh favorites action that is copied into the IFavoritesAction given at
 * construction. Both requests use the shared token's auth header. The message and the caller's
 * location go to onLoaded, and any failure along the way ends in onFailed with the recorded
 * exception.
 */
package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.IFavoritesAction;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.Cache;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

public class FavoritesActionTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "FavoritesActionTask";

    public interface FavoritesActionCallback{
        void onLoaded(String location, MessageEntry entry);
        void onFailed(Throwable e);
    }

    private FavoritesActionCallback callback;
    private Exception mError;
    /**
     * Set as soon as the first reply parses, so it can be non-null even when the task later fails.
     */
    private MessageEntry mMessage;
    /**
     * Not sent anywhere; it is only returned to the callback with the result.
     */
    private String mLocation;

    private IFavoritesAction mFavoritesAction;
    private Cache mCache;

    public FavoritesActionTask(FavoritesActionCallback callback, Cache cache, IFavoritesAction favoritesAction, String location){
        this.callback = callback;
        mFavoritesAction = favoritesAction;
        mCache = cache;
        mLocation = location;
    }

    @Override
    protected String doInBackground(String... params) {
        return doQuery(params[0]);
    }

    private String doQuery(String url){
        Log.i(TAG, "favorite request url: "+url);
        try{
            String json = HttpRequestService.getStringResponse(url
                                   , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                             , UrlBuilder.SIGNATURE
                                                             , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
            BaseEntry e = TreeJsonParser.parse(json, null);
            if( e instanceof MessageEntry){
                mMessage = (MessageEntry)e;
                // reload the entry to refresh its favorites action
                String entryUrl = mFavoritesAction.getEntryUrl();
                String entryJson = HttpRequestService.getStringResponse(entryUrl
                                       , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                                 , UrlBuilder.SIGNATURE
                                                                 , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
                BaseEntry reloaded = TreeJsonParser.parse(entryJson, null);
                // The update is applied and success returned only when the reloaded entry
                // implements IFavoritesAction. Otherwise control falls through to the exception
                // below.
                if( reloaded instanceof IFavoritesAction){
                    mFavoritesAction.updateFavoritesAction(((IFavoritesAction)reloaded).getFavoritesAction());
                    return "";
                }
            }
            // Reached when either reply has an unexpected type. A first reply that is not a
            // message and a reloaded entry without favorites support both fail the same way.
            throw new Exception("Favorites action failed");
        }catch(IOException ex){
            ex.printStackTrace();
            setError(ex);
        }catch(JSONException ex){
            ex.printStackTrace();
            setError(ex);
        } catch(AccessTokenException ex){
            ex.printStackTrace();
            setError(ex);
        }catch(Exception ex){
            setError(ex);
        }
        return null;
    }

    private void setError(Exception ex) {
        Log.e(TAG, "Error", ex);
        ex.printStackTrace();
        mError = ex;
    }

    @Override
    protected void onPostExecute(String result) {
        // Failure needs a null result and a recorded error, so onLoaded can only follow a
        // completed update.
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mLocation, mMessage);
        }
    }

}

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

/**
 * Sends a favorites action, then reloads the entry it belongs to so that entry's favorites action
 * reflects the new state. execute() needs the action url first.
 */
public class FavoritesActionTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "FavoritesActionTask";

    public interface FavoritesActionCallback{
        void onLoaded(String location, MessageEntry entry);
        void onFailed(Throwable e);
    }

    private FavoritesActionCallback callback;
    private Exception mError;
    private MessageEntry mMessage;
    private String mLocation;

    private IFavoritesAction mFavoritesAction;
    private Cache mCache;

    public FavoritesActionTask(FavoritesActionCallback c, Cache ca, IFavoritesAction fa, String l){
        callback = c;
        mFavoritesAction = fa;
        mCache = ca;
        mLocation = l;
    }

    @Override
    protected String doInBackground(String... params) {
        return doQuery(params[0]);
    }

    private String doQuery(String url){
        Log.i(TAG, "favorite request url: "+url);
        try{
            // Each request builds its auth header from the token current at that moment.
            String json = HttpRequestService.getStringResponse(url
                                   , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                             , UrlBuilder.SIGNATURE
                                                             , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
            BaseEntry e = TreeJsonParser.parse(json, null);
            // Success needs both a MessageEntry reply and a reloaded entry that implements
            // IFavoritesAction.
            if( e instanceof MessageEntry){
                mMessage = (MessageEntry)e;
                // reload the entry to refresh its favorites action
                String url2 = mFavoritesAction.getEntryUrl();
                String json2 = HttpRequestService.getStringResponse(url2
                                       , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                                 , UrlBuilder.SIGNATURE
                                                                 , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
                BaseEntry e2 = TreeJsonParser.parse(json2, null);
                // If the reload yields anything else, onFailed is reported even though mMessage
                // was already set from the first reply.
                if( e2 instanceof IFavoritesAction){
                    IFavoritesAction f2 = (IFavoritesAction)e2;
                    // Runs on the background thread and updates the entry passed to the
                    // constructor in place. The caller sees the change in onLoaded.
                    mFavoritesAction.updateFavoritesAction(f2.getFavoritesAction());
                    return "";
                }
            }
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
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mLocation, mMessage);
        }
    }

}

/*
 * Sends an add-to-playlist request on a background thread and reports the outcome to a callback on
 * the UI thread. doInBackground passes the prepared URL to doQuery, which fetches it with an auth
 * header built from the shared token entry and parses the JSON. doQuery stores either the parsed
 * message or the caught exception in fields that onPostExecute reads afterwards.
 */
package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

public class AddtoPlaylistActionTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "AddtoPlaylistAction";

    public interface AddtoPlaylistActionCallback{
        void onLoaded(MessageEntry entry);
        void onFailed(Throwable e);
    }

    private AddtoPlaylistActionCallback callback;
    private Exception mError;
    private MessageEntry mEntry;

    public AddtoPlaylistActionTask(AddtoPlaylistActionCallback callback){
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is used, so execute must be given at least one URL.
        return doQuery(params[0]);
    }

    private String doQuery(String url){
        Log.i(TAG, "add playlist request url: "+url);
        try{
            String json = HttpRequestService.getStringResponse(url
                                   , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                             , UrlBuilder.SIGNATURE
                                                             , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
            BaseEntry e = TreeJsonParser.parse(json, null);
            if( e instanceof MessageEntry){
                mEntry = (MessageEntry)e;
                return "";
            }
            // Any parse result other than a MessageEntry, including null, ends up here, and the
            // generic catch records it as the error.
            throw new Exception("Add to playlist failed");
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
        // Null marks failure for onPostExecute; success returns an empty string instead.
        return null;
    }

    private void setError(Exception ex) {
        Log.e(TAG, "Error", ex);
        ex.printStackTrace();
        mError = ex;
    }

    @Override
    protected void onPostExecute(String result) {
        // Both checks must hold to report failure. Otherwise onLoaded receives mEntry, which is
        // set whenever doQuery returned the empty string.
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mEntry);
        }
    }

}

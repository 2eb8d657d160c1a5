/*
 * Sends a delete-playlist request in the background and reports the parsed MessageEntry to a
 * callback, together with a location string supplied at construction. The location is not used in
 * the request; it is only stored and passed back unchanged in onLoaded. doQuery leaves either the
 * message or the caught exception in fields that onPostExecute reads.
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

public class DeletePlaylistActionTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "DeletePlaylistAction";

    public interface DeletePlaylistActionCallback{
        void onLoaded(MessageEntry entry, String location);
        void onFailed(Throwable e);
    }

    private DeletePlaylistActionCallback callback;
    private Exception mError;
    private MessageEntry mEntry;
    private String mLocation;

    public DeletePlaylistActionTask(DeletePlaylistActionCallback callback, String location){
        this.callback = callback;
        mLocation = location;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read, so at least one URL must be passed to execute.
        return doQuery(params[0]);
    }

    private String doQuery(String url){
        Log.i(TAG, "delete playlist request url: "+url);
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
            // Any other parse result, including null, becomes this failure and is recorded by the
            // generic catch.
            throw new Exception("Delete playlist failed");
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
        // Null tells onPostExecute to report mError.
        return null;
    }

    private void setError(Exception ex) {
        Log.e(TAG, "Error", ex);
        ex.printStackTrace();
        mError = ex;
    }

    @Override
    protected void onPostExecute(String result) {
        // When result is non-null, mEntry is always set, because the only success return follows
        // its assignment.
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mEntry, mLocation);
        }
    }

}

/*
 * Runs a create-playlist request off the UI thread and hands the returned form to a callback.
 * doQuery fetches the given URL with the shared token's auth header and parses the reply. It keeps
 * a FormEntry in mEntry and records any exception in mError. onPostExecute then chooses between
 * onLoaded and onFailed, based on the returned string and that error.
 */
package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

public class CreatePlaylistActionTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "CreatePlaylistAction";

    public interface CreatePlaylistActionCallback{
        void onLoaded(FormEntry entry);
        void onFailed(Throwable e);
    }

    private CreatePlaylistActionCallback callback;
    private Exception mError;
    private FormEntry mEntry;

    public CreatePlaylistActionTask(CreatePlaylistActionCallback callback){
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first URL passed to execute is used.
        return doQuery(params[0]);
    }

    private String doQuery(String url){
        Log.i(TAG, "create playlist request url: "+url);
        try{
            String json = HttpRequestService.getStringResponse(url
                                   , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                             , UrlBuilder.SIGNATURE
                                                             , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
            BaseEntry e = TreeJsonParser.parse(json, null);
            if( e instanceof ErrorEntry){
                // an error entry is reported as loaded without a form
            }
            else if( e instanceof FormEntry){
                mEntry = (FormEntry)e;
            }
            else{
                // A result that is neither an error nor a form, such as a null parse result, is
                // turned into a failure through the generic catch.
                throw new Exception("Unknown error");
            }
            // Reached for both ErrorEntry and FormEntry; in the ErrorEntry case mEntry stays null.
            return "";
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
        // A non-null result always goes to onLoaded, so callers must accept a null FormEntry
        // there.
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mEntry);
        }
    }

}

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

/**
 * Background task to load the playlist selection form.
 */
public class SelectPlaylistActionTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "SelectPlaylistAction";
    private SelectPlaylistActionCallback callback;

    /**
     * Callback interface that will be notified if the form loading succeeded or failed.
     */
    public interface SelectPlaylistActionCallback {
        public void onLoaded(FormEntry entry);
        public void onFailed(Throwable exception);
    }

    /** The form returned by the server. */
    private FormEntry mEntry;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Creates a SelectPlaylistActionTask
     *
     */
    public SelectPlaylistActionTask(SelectPlaylistActionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first url is used, so execute needs at least one argument.
        return doQuery(params[0]);
    }

    private String doQuery(String urlStr) {
        Log.i(TAG, "select playlist request url: " + urlStr);
        try {
            String authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            // No token refresh is tried in this task.
            if(entry instanceof ErrorEntry){
                // error responses leave the form unset
            }else if(entry instanceof FormEntry) {
                mEntry = (FormEntry)entry;
            }else{
                // Anything other than a form or an error entry counts as a failure.
                throw new Exception("Unknown error");
            }
        }catch(IOException ex) {
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(JSONException ex) {
            // An error has occurred. Save the error to deliver it to the UI thread.
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(AccessTokenException ex){
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(Exception ex){
            setError(ex);
            return null;
        }
        // Also returned after an error entry, which leaves mEntry null.
        return "";
    }

    /**
     * Saves an error to be delivered to the UI thread.
     */
    private void setError(Exception ex) {
        Log.e(TAG, "Error", ex);
        ex.printStackTrace();
        mError = ex;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        // mEntry is null here when the server answered with an error entry, so callers must handle
        // a null form.
        callback.onLoaded(mEntry);
    }
}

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

/**
 * Background task to remove an entry from a playlist.
 */
public class RemoveFromPlaylistActionTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "RemoveFromPlaylistAction";
    private RemoveFromPlaylistActionCallback callback;

    /**
     * Callback interface that will be notified if the removal succeeded or failed.
     */
    public interface RemoveFromPlaylistActionCallback {
        public void onLoaded(MessageEntry entry, String location);
        public void onFailed(Throwable exception);
    }

    /** The message returned by the server. */
    private MessageEntry mEntry;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Not used by the request. It is handed back unchanged with the result in onLoaded.
     */
    private String mLocation;

    /**
     * Creates a RemoveFromPlaylistActionTask
     *
     */
    public RemoveFromPlaylistActionTask(RemoveFromPlaylistActionCallback callback, String location) {
        this.callback = callback;
        this.mLocation = location;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first url is used, so execute needs at least one argument.
        return doQuery(params[0]);
    }

    private String doQuery(String urlStr) {
        Log.i(TAG, "remove playlist request url: " + urlStr);
        try {
            // No token refresh is tried in this task. An auth error reply falls into the failure
            // branch below.
            String authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            // Only a MessageEntry counts as success. Any other entry, including an error entry, is
            // reported through onFailed with a fixed message.
            if(entry instanceof MessageEntry) {
                mEntry = (MessageEntry)entry;
            }else{
                throw new Exception("Remove from playlist failed");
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
        // "" marks success. onPostExecute only tests for null.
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
        // Every null return above stores mError first, so a null result always reaches onFailed.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mEntry, mLocation);
    }
}

package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.Cache;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

/**
 * Background task to query.
 */
public class ResourceRequestTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "ResourceRequestTask";
    private ResourceRequestCallback callback;

    /**
     * Callback interface that will be notified if the resource request succeeded or failed.
     */
    public interface ResourceRequestCallback {
        public void onLoaded(BaseEntry entry, String location);
        public void onFailed(Throwable exception);
    }

    /** The parsed resource. */
    private BaseEntry mEntry;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Throwable mError;

    /**
     * Not used by the request. It is handed back unchanged to onLoaded alongside the parsed entry.
     */
    private String mLocation;

    private Cache mCache;

    /**
     * Creates a ResourceRequestTask
     *
     * @param callback The object that will be notified when the resource request
     *                 succeeds or fails.
     */
    public ResourceRequestTask(ResourceRequestCallback callback, Cache cache, String location) {
        this.callback = callback;
        this.mLocation = location;
        this.mCache = cache;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first url is used. Passing true allows one token refresh for this task.
        return doQuery(params[0], true);
    }

    private String doQuery(String urlStr, boolean canReauthenticate) {
        Log.i(TAG, "resource request url: " + urlStr);
        try {
            String authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            // An error entry is never kept. mEntry is set only if the nested retry stores an
            // entry, so onLoaded receives null when no retry runs or the retry gets another error.
            if(entry instanceof ErrorEntry) {
                Log.i(TAG, "auth error url: " + urlStr);
                // The nested call passes false, so requestToken runs at most once per task. Its
                // result is this call's, so an error stored by the retry reaches onFailed.
                if (canReauthenticate && TokenRetrieveUtil.requestToken()) {
                    // reauthenticate request token
                    return doQuery(urlStr, false);
                }

                return "";
            }else{
                // Any non-error entry type is accepted, so callers must check the type they
                // receive.
                mEntry = entry;
            }
        }catch(IOException ex){
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(JSONException ex){
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(AccessTokenException ex){
            ex.printStackTrace();
            setError(ex);
            return null;
        }catch(Throwable ex){
            ex.printStackTrace();
            setError(ex);
            return null;
        }
        return "";
    }

    /**
     * Saves an error to be delivered to the UI thread.
     */
    private void setError(Throwable ex) {
        Log.e(TAG, "Error", ex);
        ex.printStackTrace();
        mError = ex;
    }

    @Override
    protected void onPostExecute(String result) {
        // onFailed runs only when a null result comes with a stored error. Otherwise onLoaded
        // runs, even with a null entry.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mEntry, mLocation);
    }
}

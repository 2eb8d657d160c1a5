package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;

import java.io.IOException;

import org.json.JSONException;

/**
 * Background task to retrieve the request token.
 */
public class TokenRetrieveTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "TokenRetrieveTask";
    private TokenRetrieveCallback callback;

    /**
     * Callback interface that will be notified if token loading succeeded or failed.
     */
    public static interface TokenRetrieveCallback {
        public void onLoaded(BaseEntry entry);
        public void onFailed(Throwable exception);
    }

    /** The parsed token response. */
    private BaseEntry mEntry;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Creates a TokenRetrieveTask
     * @param callback
     */
    public TokenRetrieveTask(TokenRetrieveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first url is used, so execute needs at least one argument.
        return doQuery(params[0]);
    }

    private String doQuery(String urlStr) {
        Log.i(TAG, "token retrieve url: " + urlStr);
        try {
            // Sent without an auth header, unlike the other tasks in this package.
            String json = HttpRequestService.getStringResponse(urlStr);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            // Any parsed entry type is kept, including an error entry. The callback must check
            // what it received.
            mEntry = entry;
        }catch(IOException ex) {
            setError(ex);
            return null;
        }catch(JSONException ex) {
            // An error has occurred. Save the error to deliver it to the UI thread.
            setError(ex);
            return null;
        }catch(Exception ex){
            setError(ex);
            return null;
        }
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
        // A null result always comes with a stored error here, since every catch calls setError.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mEntry);
    }
}

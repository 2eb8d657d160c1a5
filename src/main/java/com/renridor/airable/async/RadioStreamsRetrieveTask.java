package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.RedirectEntry;
import com.renridor.airable.entity.StreamEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

/**
 * Resolves the radio's streams, then asks the best stream's url for a redirect. The radio passed
 * in is filled in place and handed to onLoaded.
 */
public class RadioStreamsRetrieveTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "RadioStreamsRetrieve";
    private RadioStreamsCallback callback;

    /**
     * Callback interface that will be notified if the stream retrieval succeeded or failed.
     */
    public interface RadioStreamsCallback {
        public void onLoaded(RadioEntry radio);
        public void onFailed(Throwable exception);
    }

    /** The radio whose streams are retrieved. */
    private RadioEntry mRadio;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Creates a RadioStreamsRetrieveTask
     *
     * @param radio the radio whose streams are retrieved
     */
    public RadioStreamsRetrieveTask(RadioEntry radio, RadioStreamsCallback callback) {
        mRadio = radio;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first url is used, so execute needs at least one argument. Returns "" on
        // success and null after an error was stored.
        return doQuery(params[0], true);
    }

    private String doQuery(String urlStr, boolean canReauthenticate) {
        Log.i(TAG, "resource request url: " + urlStr);
        try {
            // TOKEN_ENTRY is read on every call, so a nested call made after requestToken signs
            // with the refreshed token.
            String authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            if (entry instanceof ErrorEntry){
                Log.i(TAG, "auth error url: " + urlStr);
                // Nested calls always pass false, so requestToken runs at most once per task.
                if (canReauthenticate && TokenRetrieveUtil.requestToken()) {
                    // reauthenticate request token
                    return doQuery(urlStr, false);
                }
                throw new Exception("auth error");
            }else if(entry instanceof RadioEntry) {
                RadioEntry resolved = (RadioEntry)entry;
                // The resolved streams replace mRadio's own, so a retry from urlStr adds none twice.
                mRadio.addStreams(resolved.getStreams());
                StreamEntry stream = mRadio.getBestStream();
                if (stream == null)
                    throw new Exception("stream not found");
                // Cleared first so that the redirect check below passes only on a redirect set
                // during this run, not one left over from an earlier run.
                stream.setRedirectEntry(null);
                // Rebuilt rather than reused so that this second request signs with the current
                // token.
                authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
                json = HttpRequestService.getStringResponse(stream.getUrl(), authHeader);
                entry = TreeJsonParser.parse(json, null);
                if (entry instanceof ErrorEntry){
                    Log.i(TAG, "auth error url: " + stream.getUrl());
                    if (canReauthenticate && TokenRetrieveUtil.requestToken()) {
                        // reauthenticate request token
                        return doQuery(urlStr, false);
                    }
                }else if(entry instanceof RedirectEntry){
                    stream.setRedirectEntry((RedirectEntry)entry);
                }else{
                    throw new Exception("Unknown error");
                }

                // Also reached after the error branch when no retry ran there: no redirect was set
                // and this throws.
                if (stream.getRedirectUrl() == null || stream.getRedirectUrl().isEmpty())
                    throw new Exception("redirect url not found");
            }else if (canReauthenticate && entry instanceof ListingEntry){
                // Requested once more; another listing then ends as an unknown error.
                return doQuery(urlStr, false);
            }else{
                throw new Exception("Unknown error");
            }
        }catch(IOException ex) {
            setError(ex);
            return null;
        }catch(JSONException ex) {
            // An error has occurred. Save the error to deliver it to the UI thread.
            setError(ex);
            return null;
        }catch(AccessTokenException ex){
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
        // onFailed runs only when an error was stored. Every other outcome reports the radio.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mRadio);
    }
}

package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.CodecProperty;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.RedirectEntry;
import com.renridor.airable.entity.StreamEntry;
import com.renridor.airable.entity.TrackEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

/**
 * Background task to query.
 */
public class TrackRedirectUrlRetrieveTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "EpisodeStreamsRetrieve";
    private TrackRedirectUrlCallback callback;

    /**
     * Callback interface that will be notified if the redirect url retrieval succeeded or failed.
     */
    public interface TrackRedirectUrlCallback {
        public void onLoaded(TrackEntry track);
        public void onFailed(Throwable exception);
    }

    /** The track whose redirect url is retrieved. */
    private TrackEntry mTrack;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Creates a TrackRedirectUrlRetrieveTask
     */
    public TrackRedirectUrlRetrieveTask(TrackEntry track, TrackRedirectUrlCallback callback) {
        mTrack = track;
        this.callback = callback;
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
            // The request is sent before the stream is picked, so a track with no usable stream
            // still costs a request.
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            // The stream comes from streams already on mTrack. This task does not resolve new
            // ones.
            StreamEntry stream = mTrack.getBestStream(CodecProperty.CONFIG_QUALITY);
            if (stream == null)
                throw new Exception("stream not found");
            // Cleared so that the final check passes only on a redirect set during this run.
            stream.setRedirectEntry(null);

            BaseEntry entry = TreeJsonParser.parse(json, null);
            if (entry instanceof ErrorEntry){
                Log.i(TAG, "auth error url: " + urlStr);
                // The nested call passes false, so requestToken runs at most once per task.
                if(canReauthenticate && TokenRetrieveUtil.requestToken()){
                    // reauthenticate request token
                    doQuery(urlStr, false);
                }

            }else if(entry instanceof RedirectEntry){
                stream.setRedirectEntry((RedirectEntry)entry);
            }else if(canReauthenticate && entry instanceof ListingEntry){
                // Refetches the same url once, without allowing a token refresh.
                doQuery(urlStr, false);
            }

            // Applies after every branch. An error with no successful retry, or any other entry
            // type, ends here as "redirect url not found".
            if (stream.getRedirectUrl() == null || stream.getRedirectUrl().isEmpty())
                throw new Exception("redirect url not found");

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
        // onFailed runs only when an error was stored. Otherwise the track is reported with its
        // stream's redirect set.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mTrack);
    }
}

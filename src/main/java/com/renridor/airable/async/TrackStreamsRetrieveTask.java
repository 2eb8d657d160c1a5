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
public class TrackStreamsRetrieveTask extends AsyncTask<String, Object, String> {
    private static final String TAG = "TrackStreamsRetrieve";
    private TrackStreamsCallback callback;

    /**
     * Callback interface that will be notified if the stream retrieval succeeded or failed.
     */
    public interface TrackStreamsCallback {
        public void onLoaded(TrackEntry track);
        public void onFailed(Throwable exception);
    }

    /** The track whose streams are retrieved. */
    private TrackEntry mTrack;

    /** In case of an error, store an instance of it, so the app can report it. */
    private Exception mError;

    /**
     * Creates a TrackStreamsRetrieveTask
     */
    public TrackStreamsRetrieveTask(TrackEntry track, TrackStreamsCallback callback) {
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
            // TOKEN_ENTRY is read on every call, so a nested call made after requestToken signs
            // with the refreshed token.
            String authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
            String json = HttpRequestService.getStringResponse(urlStr, authHeader);
            BaseEntry entry = TreeJsonParser.parse(json, null);
            if (entry instanceof ErrorEntry){
                Log.i(TAG, "auth error url: " + urlStr);
                // Nested calls always pass false, so requestToken runs at most once per task.
                if(canReauthenticate && TokenRetrieveUtil.requestToken()){
                    // reauthenticate request token
                    return doQuery(urlStr, false);
                }
                throw new Exception("auth error");
            }else if(entry instanceof TrackEntry) {
                TrackEntry resolved = (TrackEntry)entry;
                // The resolved streams replace mTrack's own, so a retry from urlStr adds none twice.
                mTrack.addStreams(resolved.getStreams());
                StreamEntry stream = mTrack.getBestStream(CodecProperty.CONFIG_QUALITY);
                if (stream == null)
                    throw new Exception("stream not found");
                // Cleared first so that the redirect check below passes only on a redirect set
                // during this run.
                stream.setRedirectEntry(null);
                // Rebuilt rather than reused so that the stream request signs with the current
                // token.
                authHeader = UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.SIGNATURE, UrlBuilder.TOKEN_ENTRY.getTimeStamp());
                json = HttpRequestService.getStringResponse(stream.getUrl(), authHeader);
                entry = TreeJsonParser.parse(json, null);
                if (entry instanceof ErrorEntry){
                    Log.i(TAG, "auth error url: " + urlStr);
                    // The retry restarts from urlStr, re-resolving the track rather than only
                    // re-requesting the stream url.
                    if(canReauthenticate && TokenRetrieveUtil.requestToken()){
                        // reauthenticate request token
                        return doQuery(urlStr, false);
                    }
                }else if(entry instanceof RedirectEntry){
                    // Any other entry type leaves the redirect null, so the check below throws.
                    stream.setRedirectEntry((RedirectEntry)entry);
                }

                // Also reached after the error branch when no retry ran there, and then this throws.
                if (stream.getRedirectUrl() == null || stream.getRedirectUrl().isEmpty())
                    throw new Exception("redirect url not found");
            }else if(canReauthenticate && entry instanceof ListingEntry){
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
        // onFailed runs only when an error was stored. Every other outcome reports the track.
        if (result == null && mError != null) {
            callback.onFailed(mError);
            return;
        }
        callback.onLoaded(mTrack);
    }
}

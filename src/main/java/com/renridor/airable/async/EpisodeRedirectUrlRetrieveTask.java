/*
 * Resolves the redirect for an episode's best stream by querying a resource URL in the background
 * and storing the parsed RedirectEntry on that stream. doQuery may call itself once more with
 * first set to false: either after a fresh token is obtained for an auth error, or when a listing
 * is returned. The stream object is shared by both calls, so whichever call sets the redirect
 * decides the result. The callback gets either the same episode, updated in place, or the last
 * recorded error.
 */
package com.renridor.airable.async;

import android.os.AsyncTask;
import android.util.Log;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.EpisodeEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.RedirectEntry;
import com.renridor.airable.entity.StreamEntry;
import com.renridor.airable.utils.AccessTokenException;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;

public class EpisodeRedirectUrlRetrieveTask extends AsyncTask<String, Object, String>{
    private static final String TAG = "EpisodeStreamsRetrieve";

    public interface EpisodeRedirectUrlCallback{
        void onLoaded(EpisodeEntry episode);
        void onFailed(Throwable e);
    }

    private EpisodeRedirectUrlCallback callback;
    private Exception mError;
    private EpisodeEntry mEpisode;

    public EpisodeRedirectUrlRetrieveTask(EpisodeEntry episode, EpisodeRedirectUrlCallback callback){
        mEpisode = episode;
        this.callback = callback;
    }
    @Override
    protected String doInBackground(String... params) {
        return doQuery(params[0], true);
    }

    private String doQuery(String url, boolean first){
        Log.i(TAG, "resource request url: "+url);
        try{
            String json = HttpRequestService.getStringResponse(url
                                   , UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken()
                                                             , UrlBuilder.SIGNATURE
                                                             , UrlBuilder.TOKEN_ENTRY.getTimeStamp()));
            StreamEntry stream = mEpisode.getBestStream();
            // Clears any earlier redirect, so the check below only succeeds on a redirect set by
            // this request or its retry. The retry clears it again before it parses.
            stream.setRedirectEntry(null);
            BaseEntry e = TreeJsonParser.parse(json, null);

            if(e instanceof ErrorEntry){
                Log.i(TAG, "auth error url: "+url);
                // The token refresh and retry happen only on the first call, so a second auth
                // error ends with no redirect and a failure.
                if(first && TokenRetrieveUtil.requestToken() ){
                    // The retry's return value is ignored, and success is judged below from the
                    // shared stream. If the retry failed, the exception thrown below replaces the
                    // error the retry recorded.
                    doQuery(url, false);
                }
            }
            else if(e instanceof RedirectEntry){
                stream.setRedirectEntry((RedirectEntry)e);
            }
            else if(first && e instanceof ListingEntry){
                // Re-requests the same url once, with first set to false, so neither an auth error
                // nor another listing in that call is retried.
                doQuery(url, false);
            }
            String redirectUrl = stream.getRedirectUrl();
            if(redirectUrl == null || redirectUrl.isEmpty()){
                throw new Exception("redirect url not found");
            }
            return "";
        }catch(IOException ex){
            setError(ex);
        }catch(JSONException ex){
            setError(ex);
        }catch(AccessTokenException ex){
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
        if (result == null && mError != null)    {
            callback.onFailed(mError);
        }else{
            callback.onLoaded(mEpisode);
        }
    }

}

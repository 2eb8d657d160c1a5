/*
 * Prepares a playable item in two HTTP steps. First it requests the entry's own URL and adds the
 * streams found there, and the subclass picks bestStream from them. Then it requests that stream's
 * URL and expects a redirect entry in reply. On success the redirect is stored on bestStream,
 * metadata is built, latestPrepareTime is stamped and onPrepared is called. An error reply at
 * either step leads to a sleep and a token refresh in retryPrepare, and then prepare starts again
 * with one retry fewer; other failures call onFailed. Each sleep blocks whichever thread runs the
 * callback.
 */
package com.renridor.airable.entity;

import android.util.Log;

import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.MetadataXmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示可用于播放的对象，例如一首音频或者一个电台。
 * 准备播放时先请求码流列表并选出最佳码流，再请求该码流的重定向结果，得到实际的播放地址。
 */
public abstract class PlayableEntry extends NormalEntry implements IPlayable {
    private static final String TAG = "PlayableEntry";

    /**
     * Ten minutes (600000 ms): isReady stays true for this long after the last successful
     * preparation.
     */
    private static final long SESSION_TIME_OUT_MILLIS = 10 * 60 * 1000;

    /**
     * Pause in ms before the redirect request after the stream list arrives, and after a token
     * refresh before preparing again.
     */
    private static final int REQUEST_INTERVAL = 500;
    /**
     * Pause in ms after an error reply, before retryPrepare asks for a new token.
     */
    private static final int RETRY_INTERVAL = 2000;
    /**
     * Budget passed to prepare and to the redirect step; retryPrepare lowers it by one on each
     * attempt.
     */
    protected static final int RETRY_TIMES = 3;

    // 记录最近的一次准备就绪的时间
    protected long latestPrepareTime = 0;
    // 待解析播放地址的媒体流列表
    protected List<StreamEntry> streams = new ArrayList<>();
    // 播放码流元数据
    protected String metadata;
    // 最佳码流
    protected StreamEntry bestStream;

    public PlayableEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public PlayableEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
    }

    /**
     * 判断该媒体流是否还有可用的码流
     */
    public boolean isAvailable() {
        // True once the list holds any entry, whether or not bestStream has been chosen yet.
        return streams.size() != 0;
    }

    /**
     * 从码流列表中选出最佳码流
     */
    protected abstract void updateBestStream();

    /**
     * 重置准备时间
     */
    public void resetForPrepare() {
        // A time of zero makes isReady false, and a null bestStream makes the next prepare request
        // the stream list again instead of only the redirect.
        this.latestPrepareTime = 0;
        this.bestStream = null;
    }

    /**
     * 获取重定向后的播放地址，由子类实现
     */
    public abstract String getRedirectUrl();

    /**
     * 预处理播放，得到具体的播放地址
     */
    @Override
    public void prepare(final IPlayablePrepareListener listener) {
        // Starts with the full budget of RETRY_TIMES.
        prepare(listener, RETRY_TIMES);
    }

    @Override
    public String getKey() {
        return getEntryID().getKey();
    }

    @Override
    public boolean sameAs(IPlayable playable) {
        return playable != null && getKey().equals(playable.getKey());
    }

    @Override
    public boolean isReady() {
        // Example: prepared at t and checked at t + 9 minutes gives 540000 < 600000, so true; at t
        // + 11 minutes it is false. With latestPrepareTime at 0 it is false.
        return System.currentTimeMillis() - latestPrepareTime < SESSION_TIME_OUT_MILLIS;
    }

    protected void prepare(final IPlayablePrepareListener listener, int retry) {
        // A known bestStream skips the stream-list request and only fetches a fresh redirect.
        if (bestStream == null) {
            getStreamsEntry(listener, retry);
        } else {
            getRedirectUrl(listener, retry);
        }
    }

    protected void getRedirectUrl(final IPlayablePrepareListener listener, final int retry) {
        StreamEntry stream = this.bestStream;
        // With no chosen stream there is nothing to resolve, so preparation fails at once; this
        // happens when updateBestStream leaves bestStream null, for example with an empty stream
        // list.
        if (stream == null) {
            listener.onFailed();
        } else {
            OkHttpManager.getResponse(stream.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    // Logs at most the first 64 characters of the reply.
                    if (json.length() > 64) {
                        Log.d(TAG, "response: " + json.substring(0, 64));
                    } else {
                        Log.d(TAG, "response: " + json);
                    }
                    try {
                        // The parsed entry type picks the path: an error entry goes to the
                        // token-refresh retry, a redirect entry completes preparation, and any
                        // other type fails.
                        BaseEntry entry = TreeJsonParser.parse(json, null);
                        if (entry instanceof ErrorEntry) {
                            try {
                                Thread.sleep(RETRY_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retryPrepare(listener, retry);
                        } else if (entry instanceof RedirectEntry) {
                            // Stores the redirect on the stream, where subclasses read the
                            // playable address; metadata is built only after this, from the
                            // updated entry.
                            bestStream.setRedirectEntry((RedirectEntry) entry);
                            metadata = MetadataXmlHelper.getMetadata(PlayableEntry.this);
                            // Stamping the time here makes isReady true for the next ten minutes.
                            latestPrepareTime = System.currentTimeMillis();
                            listener.onPrepared();
                        } else {
                            listener.onFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailed();
                    }
                }
            });
        }
    }

    protected void getStreamsEntry(final IPlayablePrepareListener listener, final int retry) {
        OkHttpManager.getResponse(getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                if (json.length() > 64) {
                    Log.d(TAG, "response: " + json.substring(0, 64));
                } else {
                    Log.d(TAG, "response: " + json);
                }

                try {
                    // The entry ID's data type decides the path: "error" leads to the token
                    // refresh, and anything else has its streams array read.
                    JSONObject entryJson = new JSONObject(json);
                    EntryID eid = TreeJsonParser.getEntryID(entryJson);
                    if (eid.getDataType().equals("error")) {
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retryPrepare(listener, retry);
                        return;
                    } else {
                        // 解析码流列表
                        if (entryJson.has("streams")) {
                            JSONArray streamsJson = entryJson.getJSONArray("streams");
                            for (int i = 0; i < streamsJson.length(); i++) {
                                // Streams are appended to the current list rather than replacing
                                // it, and an element that fails to parse is skipped without
                                // failing the rest.
                                try {
                                    StreamEntry streamEntry = TreeJsonParser.getStreamEntry(streamsJson.getJSONObject(i));
                                    streams.add(streamEntry);
                                } catch (JSONException ex) {
                                    // Do nothing
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailed();
                    return;
                }

                // Reached only after a successful parse. If the subclass picks no stream, the
                // redirect step reports onFailed.
                updateBestStream();
                // 两次请求之间间隔一段时间
                try {
                    Thread.sleep(REQUEST_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The redirect step gets a fresh budget of RETRY_TIMES, not the remaining count.
                getRedirectUrl(listener, RETRY_TIMES);
            }
        });
    }

    /**
     * Example with the budget of 3: retries run with 2, then 1, and at 0 nothing more is
     * requested and onFailed is reported. The token request is sent without auth headers. A failed
     * request, an unparsable reply or a reply that is no token also ends the chain with onFailed.
     */
    protected void retryPrepare(final IPlayablePrepareListener listener, int retry) {
        final int count = retry - 1;
        if (count == 0) {
            listener.onFailed();
            return;
        }
        String url = UrlBuilder.getTokenRetrieveUrl();
        OkHttpManager.getResponse(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.d(TAG, "token response length: " + json.length());
                BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(json, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailed();
                    return;
                }
                if (!(baseEntry instanceof ErrorEntry) && baseEntry instanceof AccessTokenEntry) {
                    AccessTokenEntry tokenEntry = (AccessTokenEntry) baseEntry;
                    // 更新token并重试
                    UrlBuilder.refreshAccessToken(tokenEntry);
                    try {
                        Thread.sleep(REQUEST_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Restarts through prepare, so a chosen bestStream only repeats the redirect
                    // request; otherwise the stream list is fetched again.
                    prepare(listener, count);
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public abstract ImageProperty getLogo();

    public abstract String getSlogan();

}

/*
 * Runs the Airable library's public calls against a local web API test server: the media browser,
 * the resource, stream and redirect tasks, radio preparation and the two image loaders. Each test
 * starts the server with the app's secret and fetches a token first. Callbacks are written into
 * one concurrent map under the callback's name, either by proxy recorders or by small anonymous
 * callbacks. `await` blocks until a name appears and then removes it, so each `await` takes one
 * recorded call. The token tests tell the server to expire its tokens before each task, so a task
 * can only succeed after it gets a new token.
 */
package com.renridor.airable;

import static com.renridor.primareairable.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.renridor.airable.async.AsyncImageLoader;
import com.renridor.airable.async.LoadingTask;
import com.renridor.airable.async.RadioStreamsRetrieveTask;
import com.renridor.airable.async.EpisodeRedirectUrlRetrieveTask;
import com.renridor.airable.async.ResourceRequestTask;
import com.renridor.airable.async.TokenRetrieveUtil;
import com.renridor.airable.async.TrackRedirectUrlRetrieveTask;
import com.renridor.airable.async.TrackStreamsRetrieveTask;
import com.renridor.airable.browser.AirableMediaBrowser;
import com.renridor.airable.browser.IAirableMediaActionListener;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.CodecProperty;
import com.renridor.airable.entity.EpisodeEntry;
import com.renridor.airable.entity.FeedEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.SearchFormEntry;
import com.renridor.airable.entity.ServiceEntry;
import com.renridor.airable.entity.TrackEntry;
import com.renridor.airable.utils.TaskManager;
import com.renridor.airable.utils.TreeCache;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.playbacklib.IPlayMediaBrowserListener;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.R;
import com.renridor.standin.AirableServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's public calls against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AirableLibraryTest {
    /**
     * Static because `URLConnection.setContentHandlerFactory` may be called only once per JVM; a
     * second call throws an Error, even from a later test.
     */
    private static boolean contentHandlerSet;
    private AirableServer server;
    /**
     * Keyed by callback name and holding that call's arguments, or the loaded value for the
     * hand-written callbacks. It is concurrent because tasks report from their own threads while
     * the test polls. A newer call under the same name overwrites one that has not been awaited
     * yet.
     */
    private final Map<String, Object> events = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // The token request must succeed here, because `get` and the tasks read the token held in
        // `UrlBuilder.TOKEN_ENTRY`.
        server = AppHarness.startAirableServer(RuntimeEnvironment.getApplication().getString(R.string.airable_secret));
        assertTrue(TokenRetrieveUtil.requestToken());
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server, so expired tokens and other server state do not carry
        // over.
        server.stop();
    }

    /** A listener of the given type that records each call's name and arguments. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Calls declared by Object, such as equals, hashCode and toString, are run on the test
        // instance, so the proxy can be compared and printed without being recorded.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // Calls without arguments are stored as an empty array, so the indexed `await` can
            // always cast to `Object[]`.
            events.put(method.getName(), args == null ? new Object[0] : args);
            return null;
        });
    }

    /**
     * Waits through `waitFor` and then removes the entry, so a later `await` on the same name
     * needs a new call.
     */
    private Object await(String event) throws InterruptedException {
        waitFor(() -> events.containsKey(event));
        return events.remove(event);
    }

    /** The argument at this position of the recorded call. */
    private Object await(String event, int argument) throws InterruptedException {
        // Only for names written by `recorder`, whose values are argument arrays. The hand-written
        // callbacks store the entry itself and use the one-argument form.
        return ((Object[]) await(event))[argument];
    }

    /**
     * Fetches and parses a URL on the test thread with the current token's auth header, so
     * fixtures can be set up without going through the async tasks.
     */
    private BaseEntry get(String url) throws Exception {
        return TreeJsonParser.parse(com.renridor.airable.utils.HttpRequestService.getStringResponse(url,
                UrlBuilder.getAuthHeader(UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.TOKEN_ENTRY.getTimeStamp())));
    }

    @Test
    public void mediaBrowserBrowsesPagesSearchesAndGoesBack() throws Exception {
        ListingEntry root = (ListingEntry) get(UrlBuilder.BASE);
        // The root listing must be in `TreeCache` before `getTuneInService` can find the service
        // that the browser starts from.
        TreeCache.getInstance().setRootNode(root);
        ServiceEntry tunein = TreeCache.getInstance().getTuneInService();
        AirableMediaBrowser browser = new AirableMediaBrowser(UrlBuilder.TOKEN_ENTRY, tunein);
        browser.setListener(recorder(IPlayMediaBrowserListener.class));
        browser.setActionListener(recorder(IAirableMediaActionListener.class));

        browser.browseLatest();
        // Argument 3 of `onBrowseResult` is the listing that was browsed to.
        ListingEntry index = (ListingEntry) await("onBrowseResult", 3);
        NormalEntry local = index.getList().get(0);
        browser.browse(index.getEntryID().getKey(), local.getUrl(), local.getTitle());
        ListingEntry radios = (ListingEntry) await("onBrowseResult", 3);
        // The first page holds `PAGE_SIZE` entries. `loadNextPage` then reports the same listing
        // with the next page appended, 32 entries in all.
        assertEquals(AirableServer.PAGE_SIZE, radios.getList().size());
        browser.loadNextPage(index.getEntryID().getKey(), local.getUrl(), radios);
        assertEquals(32, ((ListingEntry) await("onNextPageLoad", 0)).getList().size());

        browser.browseBack();
        // Going back reports the earlier level as argument 1 of `onBrowseStack`, and it is the
        // very same index object.
        assertEquals(index, await("onBrowseStack", 1));
        // The index's fourth entry is a search form; it is fetched directly so the same form
        // object can be passed to `search`.
        SearchFormEntry form = (SearchFormEntry) get(index.getList().get(3).getUrl());
        browser.search(form, "oslo");
        // The search reports the form itself, with its search result filled in.
        assertEquals(form, await("onBrowseResult", 3));
        assertEquals("Radio Oslo", form.getSearchResult().getList().get(0).getTitle());
    }

    @Test
    public void tasksFetchANewTokenWhenTheirsIsRefused() throws Exception {
        String localUrl = UrlBuilder.BASE + "entry/airable.directory.local";
        // After this the task's first request carries a refused token; `loaded` only arrives if
        // the task renews the token and asks again.
        server.expireTokens();
        new ResourceRequestTask(new ResourceRequestTask.ResourceRequestCallback() {
            @Override
            public void onLoaded(BaseEntry entry, String location) {
                events.put("loaded", entry);
            }

            @Override
            public void onFailed(Throwable exception) {
                events.put("failed", exception);
            }
        }, null, "here").execute(localUrl);
        ListingEntry radios = (ListingEntry) await("loaded");
        RadioEntry radio = (RadioEntry) radios.getList().get(0);

        server.expireTokens();
        new RadioStreamsRetrieveTask(radio, new RadioStreamsRetrieveTask.RadioStreamsCallback() {
            @Override
            public void onLoaded(RadioEntry loaded) {
                events.put("radio", loaded);
            }

            @Override
            public void onFailed(Throwable exception) {
                events.put("failed", exception);
            }
        }).execute(radio.getUrl());
        RadioEntry resolved = (RadioEntry) await("radio");
        // The resolved stream's redirect points into the server's media path.
        assertTrue(resolved.getBestStream().getRedirectUrl().startsWith(UrlBuilder.BASE + "media/"));

        TrackEntry track = (TrackEntry) get(UrlBuilder.BASE + "entry/qobuz.track.v1");
        server.expireTokens();
        new TrackStreamsRetrieveTask(track, new TrackStreamsRetrieveTask.TrackStreamsCallback() {
            @Override
            public void onLoaded(TrackEntry loaded) {
                events.put("track", loaded);
            }

            @Override
            public void onFailed(Throwable exception) {
                events.put("failed", exception);
            }
        }).execute(track.getUrl());
        // Selects the best stream under `CONFIG_QUALITY` and checks which stream file its redirect
        // names.
        assertTrue(((TrackEntry) await("track")).getBestStream(CodecProperty.CONFIG_QUALITY).getRedirectUrl()
                .endsWith("qobuz.track.v1/2.mp3"));

        // Episode 1 also has an AAC stream of a higher bitrate; the MP3 one is still the best.
        EpisodeEntry episode = (EpisodeEntry) ((FeedEntry) get(UrlBuilder.BASE + "entry/airable.feed.morning"))
                .getList().get(0);
        server.expireTokens();
        // The recorder stands in for the callback; `onLoaded` hands back the same episode, with
        // its best stream's redirect filled in.
        new EpisodeRedirectUrlRetrieveTask(episode, recorder(EpisodeRedirectUrlRetrieveTask.EpisodeRedirectUrlCallback.class))
                .execute(episode.getBestStream().getUrl());
        assertEquals(episode, await("onLoaded", 0));
        assertTrue(episode.getBestStream().getRedirectUrl().endsWith("airable.episode.m1/0.mp3"));
    }

    @Test
    public void tasksAndPreparesFailOnAUrlThatAnswersNoPlayable() throws Exception {
        // The root url answers a listing on every request: each task asks once more, then fails.
        RadioEntry radio = (RadioEntry) ((ListingEntry) get(UrlBuilder.BASE + "entry/airable.directory.local")).getList().get(0);
        // Each task gets the base URL in place of a stream URL, and each must report a failure
        // through `onFailed`.
        new RadioStreamsRetrieveTask(radio, recorder(RadioStreamsRetrieveTask.RadioStreamsCallback.class)).execute(UrlBuilder.BASE);
        assertTrue(await("onFailed", 0) instanceof Exception);
        TrackEntry track = (TrackEntry) get(UrlBuilder.BASE + "entry/qobuz.track.v1");
        new TrackStreamsRetrieveTask(track, recorder(TrackStreamsRetrieveTask.TrackStreamsCallback.class)).execute(UrlBuilder.BASE);
        assertTrue(await("onFailed", 0) instanceof Exception);
        new TrackRedirectUrlRetrieveTask(track, recorder(TrackRedirectUrlRetrieveTask.TrackRedirectUrlCallback.class)).execute(UrlBuilder.BASE);
        assertTrue(await("onFailed", 0) instanceof Exception);
        EpisodeEntry episode = (EpisodeEntry) ((FeedEntry) get(UrlBuilder.BASE + "entry/airable.feed.morning")).getList().get(0);
        new EpisodeRedirectUrlRetrieveTask(episode, recorder(EpisodeRedirectUrlRetrieveTask.EpisodeRedirectUrlCallback.class))
                .execute(UrlBuilder.BASE);
        assertTrue(await("onFailed", 0) instanceof Exception);

        // A radio that is gone is answered with an error on every try, until the retries run out.
        RadioEntry gone = (RadioEntry) TreeJsonParser.parse(new org.json.JSONObject().put("id", new org.json.JSONArray("['airable','radio','gone']"))
                .put("title", "Gone").put("url", UrlBuilder.BASE + "entry/airable.radio.gone").toString());
        // A radio built straight from JSON whose entry URL the server answers with an error;
        // preparing it must end in `onFailed` on the prepare listener.
        gone.prepare(recorder(IPlayablePrepareListener.class));
        await("onFailed");
    }

    @Test
    public void imagesLoadFromTheirUrl() throws Exception {
        // Android hands out image bodies as streams; the JVM's own image handlers do not.
        if (!contentHandlerSet) {
            // The handler ignores the MIME type and returns the body stream for every response.
            // The flag keeps the factory from being set a second time.
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
            contentHandlerSet = true;
        }
        String image = UrlBuilder.BASE + "image/airable.radio.r1";
        // The callback stores only the bitmap, its first argument.
        new LoadingTask(RuntimeEnvironment.getApplication(), (bitmap, i, b) -> events.put("bitmap", bitmap), true)
                .execute(image);
        // The server's image for this radio is 64 pixels wide.
        assertEquals(64, ((Bitmap) await("bitmap")).getWidth());
        // Once the bitmap is delivered, the task manager holds no tasks at all, and none under the
        // image URL.
        assertEquals(0, TaskManager.getInstance().getManagedTasksCount());
        assertNull(TaskManager.getInstance().getTask(image));

        // The drawable loader is given the same URL and reports a Drawable as the first argument
        // of `onLoaded`.
        new AsyncImageLoader().loadDrawable(recorder(AsyncImageLoader.LoaderCallback.class), image, "here");
        assertTrue(await("onLoaded", 0) instanceof Drawable);
    }
}

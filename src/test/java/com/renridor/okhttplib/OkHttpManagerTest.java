/*
 * Tests OkHttpManager's three request forms against a local AirableServer: a plain GET, a GET with
 * auth headers, and a form POST with headers. Each call's callback result is turned into a value
 * by reply, so tests can assert on the entry type. The first test fetches a signed token and
 * stores it in UrlBuilder for later header maps. The second test checks that forged signatures,
 * missing headers, stale timestamps and unknown tokens are refused.
 */
package com.renridor.okhttplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The three request forms against the web API stand-in, which checks the token signature and the
 * Authorization header the client builds.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
    private AirableServer server;

    @Before
    public void setUp() throws Exception {
        // Uses the app's airable_secret string, and startAirableServer takes the port from
        // airable_base_url, so the app's URLs reach this server.
        server = AppHarness.startAirableServer(RuntimeEnvironment.getApplication().getString(R.string.airable_secret));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The parsed body of the reply, or the failure. */
    private static Object reply(java.util.function.Consumer<Callback> request) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        request.accept(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.complete(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    result.complete(TreeJsonParser.parse(response.body().string()));
                } catch (Exception e) {
                    result.complete(e);
                }
            }
        });
        // Throws TimeoutException if neither callback completes the future within 10 seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void getsSignsAndSubmitsForms() throws Exception {
        BaseEntry token = (BaseEntry) reply(cb -> OkHttpManager.getResponse(UrlBuilder.getTokenRetrieveUrl(), cb));
        // Later calls to getAuthHeaderMap() without arguments build their headers from this stored
        // token.
        UrlBuilder.setAccessToken((AccessTokenEntry) token);

        assertTrue(reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE, UrlBuilder.getAuthHeaderMap(), cb)) instanceof ListingEntry);

        Map<String, String> fields = new HashMap<>();
        fields.put("username", "listener");
        fields.put("password", "wrong");
        // The same form is sent twice: the wrong password gives an error message, and the right
        // one gives the listing with id "index".
        MessageEntry refused = (MessageEntry) reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE + "login/deezer",
                UrlBuilder.getAuthHeaderMap(), fields, cb));
        assertEquals("error", refused.getType());
        fields.put("password", "let-me-in");
        ListingEntry index = (ListingEntry) reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE + "login/deezer",
                UrlBuilder.getAuthHeaderMap(), fields, cb));
        assertEquals("index", index.getEntryID().getID());

        // A null URL must come back through reply as an IOException.
        assertTrue(reply(cb -> OkHttpManager.getResponse(null, UrlBuilder.getAuthHeaderMap(), cb)) instanceof IOException);
    }

    @Test
    public void refusesUnsignedOrForgedRequests() throws Exception {
        String url = UrlBuilder.getTokenRetrieveUrl();
        // Only the signature value changes, so the refusal comes from the signature check alone.
        String forged = url.replaceAll("signature=[0-9a-f]+", "signature=00000000000000000000000000000000");
        assertTrue(reply(cb -> OkHttpManager.getResponse(forged, cb)) instanceof ErrorEntry);
        AccessTokenEntry token = (AccessTokenEntry) reply(cb -> OkHttpManager.getResponse(url, cb));

        // With no auth headers, the request is refused.
        assertTrue(reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE, Collections.<String, String>emptyMap(), cb)) instanceof ErrorEntry);
        // A timestamp one hour old, paired with a valid token, must be refused.
        Map<String, String> wrongTime = UrlBuilder.getAuthHeaderMap(token.getToken(),
                String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        assertTrue(reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE, wrongTime, cb)) instanceof ErrorEntry);
        Map<String, String> unknownToken = UrlBuilder.getAuthHeaderMap("someone-else", token.getTimeStamp());
        assertTrue(reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE, unknownToken, cb)) instanceof ErrorEntry);
        // The same request with the real token and its own timestamp is accepted.
        assertTrue(reply(cb -> OkHttpManager.getResponse(UrlBuilder.BASE, UrlBuilder.getAuthHeaderMap(token), cb)) instanceof ListingEntry);
    }
}

/*
 * Implements the playback library's media-browser interface against a JSON web service. Each
 * public operation sends one asynchronous request through OkHttpManager, parses the body with
 * TreeJsonParser into an entry tree, and reports the outcome through one of two listeners.
 * Browsing and paging go to the browse listener, and favorites, playlist and logout results go to
 * the action listener. Browse and search share a current-request key and a cancel flag, so only
 * the answer to the newest request reaches the listener. Delivered browse pages are cached under
 * that key and pushed on a stack, which browseBack and browseLatest replay without a request. When
 * the server answers with an error entry, browse and search fetch a new token, refresh the shared
 * token entry and resend, up to a fixed count.
 */
package com.renridor.airable.browser;

import android.text.TextUtils;
import android.util.Log;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FieldEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.IFavoritesAction;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.SearchFormEntry;
import com.renridor.airable.entity.ServiceEntry;
import com.renridor.airable.utils.AirableServicesType;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.playbacklib.IPlayMediaBrowser;
import com.renridor.playbacklib.IPlayMediaBrowserListener;
import com.renridor.playbacklib.IPlayMediaBrowserStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * One instance keeps the navigation state of one service: its cache, stack, captured forms and
 * token all live in the fields below and are read and written from the request callbacks.
 */
public class AirableMediaBrowser implements IPlayMediaBrowser {

    private static final String TAG = "AirableMediaBrowser";

    /**
     * Joins container key and item key into one browse key, so "A" and "B" become "A#B"; search
     * uses an empty container key, giving "#" followed by the form URL.
     */
    private static final String KEY_SPLITER = "#";

    /**
     * Counts token-refresh rounds, shared between failed content requests and failed token
     * requests. With 2 and a server that keeps answering with an error entry, browse sends three
     * content requests and two token requests before reporting failure.
     */
    private static final int RETRY_TIMES = 2;

    private static final int RETRY_INTERVAL = 2000;

    private static final int REQUEST_INTERVAL = 500;

    /**
     * Root of browsing: browseLatest uses its entry ID as container key, its URL as item key and
     * its title when the stack is at the bottom.
     */
    private ServiceEntry serviceEntry;

    /**
     * Key of the only browse or search whose answer is still wanted. It is set when a request
     * starts and is cleared to "" by browseCancel and when browseBack reaches the bottom.
     * browseBack and browseLatest set it to the replayed key, and next-page results are compared
     * against it too.
     */
    private String currentBrowse;

    /**
     * Set by browseCancel and reset by each new browse or search. It blocks only result events:
     * failure events from a cancelled request still reach the listener.
     */
    private boolean isCancelled = false;

    /**
     * Holds the title and content for each browse key, so stack navigation can replay a page; it
     * is emptied on logout.
     */
    private AirableMediaCache cache;

    /**
     * Browse keys of delivered pages in visit order; a key is pushed only after its content is in
     * the cache.
     */
    private AirableMediaBrowserStack stack;

    /**
     * Source of the auth header for browse requests, and the object that both retry paths refresh
     * in place; search, login, logout, paging and actions build their header without it.
     */
    private AccessTokenEntry accessTokenEntry;

    private SearchFormEntry searchFormEntry;

    /**
     * Captured when a browse or search answer is a login form; login() cannot run until one has
     * been captured.
     */
    private LoginFormEntry loginFormEntry;

    /**
     * Receives loading, result, failure and stack-replay events; while it is null those events are
     * only logged.
     */
    private IPlayMediaBrowserListener<BaseEntry> listener;

    /**
     * Receives next-page, action-loading, action results and logout events; while it is null they
     * are dropped.
     */
    private IAirableMediaActionListener actionListener;

    /**
     * Keeps at most one next-page request in flight; cleared as soon as that request fails or
     * answers.
     */
    private boolean isLoadingNexPage = false;

    /**
     * Only cache and stack are created here. The token and service must be set through the setters
     * before use, because browseLatest dereferences serviceEntry when the stack is at the bottom.
     */
    public AirableMediaBrowser() {
        cache = new AirableMediaCache();
        stack = new AirableMediaBrowserStack();
    }

    /**
     * Chains to the default constructor first so cache and stack exist before the entries are
     * stored.
     */
    public AirableMediaBrowser(AccessTokenEntry accessTokenEntry, ServiceEntry serviceEntry) {
        this();
        this.accessTokenEntry = accessTokenEntry;
        this.serviceEntry = serviceEntry;
    }

    public void setAccessToken(AccessTokenEntry accessTokenEntry) {
        this.accessTokenEntry = accessTokenEntry;
    }

    public void setServiceEntry(ServiceEntry serviceEntry) {
        this.serviceEntry = serviceEntry;
    }

    @Override
    public String getBrowseKey(String containerKey, String containerItemKey) {
        // Plain string concatenation with no escaping; keys are only ever compared with equals, so
        // the result just has to be identical for the same pair.
        return containerKey + KEY_SPLITER + containerItemKey;
    }

    @Override
    public void browse(final String containerKey, final String containerItemKey, final String containerItemTitle) {
        Log.d(TAG, "request: " + containerItemKey);

        // Loading is signalled before any state changes, and the key is recorded before the
        // request goes out. A slower answer for an earlier browse then no longer matches and is
        // dropped.
        fireOnBrowseLoading();

        isCancelled = false;
        currentBrowse = getBrowseKey(containerKey, containerItemKey);
        // Starts with the full retry budget; the private overload counts it down.
        browse(containerKey, containerItemKey, containerItemTitle, RETRY_TIMES);
    }

    /**
     * The item key is used directly as the request URL, with the header built from the current
     * token entry. Each retry calls this again with a smaller count, and each time the header is
     * built from the refreshed token.
     */
    private void browse(final String containerKey, final String containerItemKey, final String containerItemTitle, final int retry_times) {
        OkHttpManager.getResponse(containerItemKey, UrlBuilder.getAuthHeaderMap(accessTokenEntry), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure with no exception message is reported with an empty message rather
                // than null.
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // Only the first 64 characters are logged, so large pages do not flood the log.
                if (result.length() > 64) {
                    Log.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "response: " + result);
                }
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON ends the request at once; no retry is
                    // attempted.
                    fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, e.getMessage());
                    return;
                }
                // An error entry with retries left leads to a token refresh and a resend. With the
                // count at 0 the server's message goes to the listener instead. This branch runs
                // even after a cancel.
                if (entry instanceof ErrorEntry) {
                    if (retry_times == 0) {
                        ErrorEntry errorEntry = (ErrorEntry) entry;
                        fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, errorEntry.getMessage());
                    } else {
                        retryBrowse(containerKey, containerItemKey, containerItemTitle, retry_times);
                    }
                } else if (entry instanceof NormalEntry) {
                    // A stale answer (cancelled, or for a key other than the current one) is
                    // dropped entirely: it is not cached, not pushed and not reported. A parsed
                    // entry that is neither an error nor a normal entry fires no event at all.
                    if (!isCancelled && currentBrowse.equals(getBrowseKey(containerKey, containerItemKey))) {
                        // A login form is kept for login() and delivered, but it stays off the
                        // stack and out of the cache, so navigating back skips over it.
                        if (entry instanceof LoginFormEntry) {
                            loginFormEntry = (LoginFormEntry) entry;
                        } else {
                            // The cache entry is written before the key is pushed, so any key
                            // browseBack or browseLatest peeks already has a title and content to
                            // replay.
                            cache.put(currentBrowse, containerItemTitle, (NormalEntry) entry);
                            stack.push(currentBrowse);
                        }
                        fireOnBrowseResultEvent(containerKey, containerItemKey, containerItemTitle, entry);
                    }
                }
            }
        });
    }

    // Fetches a fresh access token, then repeats the request with one retry fewer.
    private void retryBrowse(final String containerKey, final String containerItemKey, final String containerItemTitle, int retry_times) {
        // The count drops here, before the token request, so both a failed token request and a
        // failed resend use up the same budget. Example: a call with 2 gives 1, and the resend
        // then carries 1; another error there calls this with 1, giving 0, and the last resend
        // fails straight to the listener.
        final int retry_times_left = retry_times - 1;

        Log.w(TAG, "request retry: " + containerItemKey);

        // The token endpoint is called with no auth header.
        OkHttpManager.getResponse(UrlBuilder.getTokenRetrieveUrl(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, e.getMessage());
                    return;
                }
                if (entry instanceof ErrorEntry) {
                    // A token request that itself answers with an error either retries the token
                    // fetch with the reduced count or, at 0, reports the failure under the
                    // original browse key.
                    if (retry_times_left == 0) {
                        ErrorEntry errorEntry = (ErrorEntry) entry;
                        fireOnBrowseFailEvent(containerKey, containerItemKey, containerItemTitle, errorEntry.getMessage());
                    } else {
                        retryBrowse(containerKey, containerItemKey, containerItemTitle, retry_times_left);
                    }
                } else if (entry instanceof AccessTokenEntry) {
                    // The fetched token is merged into the existing entry rather than replacing
                    // the field. The resend then builds its header from that same entry, and its
                    // answer still passes the cancel and current-key check in browse.
                    accessTokenEntry.refreshToken((AccessTokenEntry) entry);
                    browse(containerKey, containerItemKey, containerItemTitle, retry_times_left);
                }
            }
        });
    }

    @Override
    public void setListener(IPlayMediaBrowserListener listener) {
        this.listener = listener;
    }

    @Override
    public void browseBack() {
        // A stack already at the bottom just clears the current key and tells the listener it is
        // at the bottom, with no title or content.
        if (stack.isBottom()) {
            currentBrowse = "";
            fireOnBrowseStack(null, null, true);
        } else {
            // The top key is the page now shown, so it is popped to reach the one before.
            stack.pop();
            if (stack.isBottom()) {
                currentBrowse = "";
                fireOnBrowseStack(null, null, true);
            } else {
                // The earlier page becomes current again and is replayed from the cache without a
                // request; nothing is re-fetched.
                currentBrowse = stack.peek();
                fireOnBrowseStack(cache.getTitle(currentBrowse), cache.getContent(currentBrowse), false);
            }
        }
    }

    @Override
    public void browseCancel() {
        // Later result events of the running browse or search are suppressed. Clearing the key
        // also stops a pending next-page answer from being reported, because it no longer matches.
        isCancelled = true;
        currentBrowse = "";
    }

    @Override
    public void browseLatest() {
        if (stack.isBottom()) {
            // With no history, the service root is fetched as a fresh browse, which pushes it once
            // it arrives.
            browse(serviceEntry.getEntryID().toString(), serviceEntry.getUrl(), serviceEntry.getTitle());
        } else {
            // Otherwise the top page is replayed from the cache and made current, without a
            // request.
            currentBrowse = stack.peek();
            fireOnBrowseStack(cache.getTitle(currentBrowse), cache.getContent(currentBrowse), false);
        }
    }

    @Override
    public IPlayMediaBrowserStack cloneBrowserStack() {
        return stack.clone();
    }

    @Override
    public void copyBrowserStack(IPlayMediaBrowserStack newBrowserStack) {
        // Only stacks of this class are accepted; any other implementation is ignored and the
        // current stack is kept. The clone is stored, not the argument. The cache is not touched,
        // so replay still relies on keys already cached here.
        if (newBrowserStack instanceof AirableMediaBrowserStack) {
            stack = (AirableMediaBrowserStack) newBrowserStack.clone();
        }
    }

    @Override
    public void clearBroserStack() {
        // Only the stack is emptied; cached pages stay until logout.
        stack.clear();
    }

    public void search(final SearchFormEntry searchFormEntry, final String keyword) {
        // A null form, or a keyword that is empty or all whitespace, returns without any event,
        // not even loading.
        if (searchFormEntry == null || TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            return;
        }

        fireOnBrowseLoading();

        isCancelled = false;
        // The search key has an empty container part, so it can only match later results for the
        // same form URL.
        currentBrowse = getBrowseKey("", searchFormEntry.getUrl());
        search(searchFormEntry, keyword.trim(), RETRY_TIMES);
    }

    /**
     * Private overload that sends the request and counts down retries; the keyword is already
     * trimmed.
     */
    private void search(final SearchFormEntry searchFormEntry, final String keyword, final int retry_times) {
        Map<String, String> fieldMap = new HashMap<>();

        // Text fields receive the keyword and select fields receive "all"; fields of any other
        // type are left out. Example: a form with text field q and select field type sends {q:
        // keyword, type: "all"}.
        for (FieldEntry field : searchFormEntry.getFields()) {
            if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_TEXT)) {
                fieldMap.put(field.getEntryID().getID(), keyword);
            } else if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_SELECT)) {
                fieldMap.put(field.getEntryID().getID(), "all");
            }
        }

        final String url = searchFormEntry.getUrl();
        final String formTitle = searchFormEntry.getTitle();
        // The header is built without the token entry, unlike browse, although a retry still
        // refreshes that entry.
        OkHttpManager.getResponse(searchFormEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), fieldMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnBrowseFailEvent("", searchFormEntry.getUrl(), searchFormEntry.getTitle(), error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, result);
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnBrowseFailEvent("", url, formTitle, e.getMessage());
                    return;
                }
                if (entry instanceof ErrorEntry) {
                    // The same retry rule as browse: an error entry with retries left goes to
                    // retrySearch, and at 0 the server message is reported.
                    if (retry_times == 0) {
                        ErrorEntry errorEntry = (ErrorEntry) entry;
                        fireOnBrowseFailEvent("", url, formTitle, errorEntry.getMessage());
                    } else {
                        retrySearch(searchFormEntry, keyword, retry_times);
                    }
                } else if (entry instanceof NormalEntry) {
                    // Delivery is gated like browse, but search answers are never cached or
                    // pushed. The listener receives the login form, or else the search form
                    // itself, with any listing attached as its result.
                    if (!isCancelled && currentBrowse.equals(getBrowseKey("", url))) {
                        if (entry instanceof LoginFormEntry) {
                            loginFormEntry = (LoginFormEntry) entry;
                            fireOnBrowseResultEvent("", url, formTitle, loginFormEntry);
                        } else if (entry instanceof ListingEntry) {
                            // The listing is stored on the form object passed in, so the caller's
                            // form carries the latest results.
                            searchFormEntry.setSearchResult((ListingEntry) entry);
                            fireOnBrowseResultEvent("", url, formTitle, searchFormEntry);
                        } else {
                            fireOnBrowseResultEvent("", url, formTitle, searchFormEntry);
                        }
                    }
                }
            }
        });
    }

    private void retrySearch(final SearchFormEntry searchFormEntry, final String keyword, int retry_times) {
        // Same counting and token refresh as retryBrowse; on success it resends the search with
        // the reduced count and the same trimmed keyword.
        final int retry_times_left = retry_times - 1;

        final String url = searchFormEntry.getUrl();
        final String formTitle = searchFormEntry.getTitle();

        Log.w(TAG, "request retry: " + url);

        OkHttpManager.getResponse(UrlBuilder.getTokenRetrieveUrl(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnBrowseFailEvent("", url, formTitle, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnBrowseFailEvent("", url, formTitle, e.getMessage());
                    return;
                }
                if (entry instanceof ErrorEntry) {
                    if (retry_times_left == 0) {
                        ErrorEntry errorEntry = (ErrorEntry) entry;
                        fireOnBrowseFailEvent("", url, formTitle, errorEntry.getMessage());
                    } else {
                        retrySearch(searchFormEntry, keyword, retry_times_left);
                    }
                } else if (entry instanceof AccessTokenEntry) {
                    accessTokenEntry.refreshToken((AccessTokenEntry) entry);
                    search(searchFormEntry, keyword, retry_times_left);
                }
            }
        });
    }

    /**
     * Funnel for every browse and search result: it logs the item key and does nothing more when
     * no listener is set.
     */
    private void fireOnBrowseResultEvent(String containerKey, String containerItemKey, String containerItemTitle, BaseEntry entry) {
        Log.d(TAG, "request return: " + containerItemKey);

        if (listener != null) {
            listener.onBrowseResult(containerKey, containerItemKey, containerItemTitle, entry);
        }
    }

    private void fireOnBrowseFailEvent(String containerKey, String containerItemKey, String containerItemTitle, String message) {
        Log.w(TAG, "request failed: " + containerItemKey + ", " + message);

        if (listener != null) {
            listener.onBrowseFail(containerKey, containerItemKey, containerItemTitle, message);
        }
    }

    /**
     * Used only for cache replays: title and entry come from the cache, and bottom=true comes with
     * nulls.
     */
    private void fireOnBrowseStack(String title, NormalEntry entry, boolean bottom) {
        if (listener != null) {
            listener.onBrowseStack(title, entry, bottom);
        }
    }

    private void fireOnBrowseLoading() {
        if (listener != null) {
            listener.onBrowseLoading();
        }
    }

    public void setActionListener(IAirableMediaActionListener listener) {
        actionListener = listener;
    }

    public void login(String id, String password) {
        // Without a captured login form there is nothing to submit. The failure is reported with
        // empty key, title and message, and no request is sent.
        if (loginFormEntry == null) {
            fireOnBrowseFailEvent("", "", "", "");
            return;
        }

        Log.d(TAG, "login: " + loginFormEntry.getUrl());

        fireOnBrowseLoading();

        Map<String, String> fieldMap = new HashMap<>();

        // Each text field receives the id and each password field receives the password; other
        // field types are not sent.
        for (FieldEntry field : loginFormEntry.getFields()) {
            if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_TEXT)) {
                fieldMap.put(field.getEntryID().getID(), id);
            } else if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_PASSWORD)) {
                fieldMap.put(field.getEntryID().getID(), password);
            }
        }
        // No retry, cancel check or current-key check applies here. Any parsed entry, an error
        // entry included, is delivered as a result under the form's URL and title.
        OkHttpManager.getResponse(loginFormEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), fieldMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                // The form is read from the field when the callback runs, so a form captured in
                // the meantime is the one named in the report.
                fireOnBrowseFailEvent("", loginFormEntry.getUrl(), loginFormEntry.getTitle(), error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "login result: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "login result: " + result);
                }
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnBrowseFailEvent("", loginFormEntry.getUrl(), loginFormEntry.getTitle(), e.getMessage());
                    return;
                }
                fireOnBrowseResultEvent("", loginFormEntry.getUrl(), loginFormEntry.getTitle(), entry);
            }
        });
    }

    /**
     * Failures go to the browse listener, while success goes to the action listener through
     * fireOnLogoutResult.
     */
    public void logout(final AirableServicesType servicesType, final NormalEntry logoutActionEntry) {
        Log.d(TAG, "logout: " + logoutActionEntry.getUrl());

        fireOnBrowseLoading();

        OkHttpManager.getResponse(logoutActionEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnBrowseFailEvent("", logoutActionEntry.getUrl(), logoutActionEntry.getTitle(), error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is only logged, never parsed: any response that arrives counts as a
                // finished logout and clears stack and cache.
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "logout result: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "logout result: " + result);
                }
                fireOnLogoutResult(servicesType);
            }
        });
    }

    public void loadNextPage(final String containerKey, final String containerItemKey, final ListingEntry presentEntry) {
        // Nothing happens when the listing has no next link or a page is already loading; neither
        // case fires an event.
        if (presentEntry.getPagination() == null || TextUtils.isEmpty(presentEntry.getPagination().getNext())) {
            return;
        }

        if (isLoadingNexPage) {
            return;
        }

        Log.d(TAG, "load next page: " + presentEntry.getUrl());
        isLoadingNexPage = true;

        // The next link is requested as is. Failures, bad JSON and non-listing answers end
        // quietly, with only the flag reset.
        OkHttpManager.getResponse(presentEntry.getPagination().getNext(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoadingNexPage = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The flag is cleared before parsing, so a bad page does not block later calls.
                isLoadingNexPage = false;
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "next page result: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "next page result: " + result);
                }
                BaseEntry entry = null;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (!(entry instanceof ListingEntry)) {
                    return;
                }
                ListingEntry nextEntry = (ListingEntry) entry;
                // The new page's pagination replaces the old one and its items are appended to the
                // caller's listing. Example: 20 items plus a 20-item page leave 40 items and a
                // next link pointing one page further, so repeated calls walk forward.
                presentEntry.setPagination(nextEntry.getPagination());
                presentEntry.addAll(nextEntry.getList());
                // The merge happens whether or not the user is still on this page, but the event
                // fires only when the key still matches the current browse.
                if (currentBrowse.equals(getBrowseKey(containerKey, containerItemKey))) {
                    fireOnNextPageLoad(presentEntry);
                }
            }
        });
    }

    private void fireOnNextPageLoad(ListingEntry listingEntry) {
        if (actionListener != null) {
            actionListener.onNextPageLoad(listingEntry);
        }
    }

    private void fireOnActionLoading() {
        if (actionListener != null) {
            actionListener.onActionLoading();
        }
    }

    private void fireOnActionFailEvent(ActionEntry actionEntry, String msg) {
        Log.w(TAG, "action failed: " + msg);

        if (actionListener != null) {
            actionListener.onActionFail(actionEntry, msg);
        }
    }

    private void fireOnFavoritesResult(NormalEntry entry, String msg, boolean add) {
        Log.d(TAG, "favorites result: " + msg);

        if (actionListener != null) {
            actionListener.onFavoritesResult(entry, msg, add);
        }
    }

    private void fireOnPlaylistRemoveFromResult(NormalEntry entry, String msg) {
        Log.d(TAG, "playlist remove from result: " + msg);

        if (actionListener != null) {
            actionListener.onPlaylistRemoveFromResult(entry, msg);
        }
    }

    private void fireOnPlaylistDeleteResult(NormalEntry entry, String msg) {
        Log.d(TAG, "playlist delete result: " + msg);

        if (actionListener != null) {
            actionListener.onPlaylistDeleteResult(entry, msg);
        }
    }

    private void fireOnPlaylistAddToResult(NormalEntry entry, FormEntry formEntry) {
        Log.d(TAG, "playlist add to result: " + formEntry.getDescription());

        if (actionListener != null) {
            actionListener.onPlaylistAddToResult(entry, formEntry);
        }
    }

    private void fireOnPlaylistAddToExistResult(NormalEntry entry, String msg) {
        Log.d(TAG, "playlist add to exist result: " + msg);

        if (actionListener != null) {
            actionListener.onPlaylistAddToExistResult(entry, msg);
        }
    }

    private void fireOnPlaylistCreateNewResult(NormalEntry entry, FormEntry formEntry) {
        Log.d(TAG, "playlist create new result: " + formEntry.getDescription());

        if (actionListener != null) {
            actionListener.onPlaylistCreateNewResult(entry, formEntry);
        }
    }

    private void fireOnPlaylistAddToNewResult(NormalEntry entry, String msg) {
        Log.d(TAG, "playlist add to new result: " + msg);

        if (actionListener != null) {
            actionListener.onPlaylistAddToNewResult(entry, msg);
        }
    }

    /**
     * Stack and cache are cleared before the listener runs, so it already sees an empty history.
     */
    private void fireOnLogoutResult(AirableServicesType servicesType) {
        Log.d(TAG, "logout result: " + servicesType.toString());

        stack.clear();
        cache.clear();

        if (actionListener != null) {
            actionListener.onLogoutResult(servicesType);
        }
    }

    public void favoritesAction(final NormalEntry entry) {
        // Only entries that carry a favorites action qualify. Otherwise, and when that action is
        // missing or has no URL, the failure is reported with the message "null" and no request is
        // sent.
        if (!(entry instanceof IFavoritesAction)) {
            fireOnActionFailEvent(null, "null");
            return;
        }
        final ActionEntry actionEntry = ((IFavoritesAction) entry).getFavoritesAction();
        if (actionEntry == null || TextUtils.isEmpty(actionEntry.getUrl())) {
            fireOnActionFailEvent(actionEntry, "null");
            return;
        }

        Log.d(TAG, "favorites: " + actionEntry.getUrl());

        fireOnActionLoading();

        // Step one sends the action URL and expects a message entry; only then does step two
        // re-fetch the entry to learn its new favorites action.
        OkHttpManager.getResponse(actionEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(actionEntry, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    // Action answers use the one-argument parse overload, unlike the browse paths.
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(actionEntry, "Favorites action failed: json error");
                    return;
                }

                if (newEntry instanceof MessageEntry) {
                    updateFavoriteAction(entry, actionEntry, (MessageEntry) newEntry);
                } else {
                    fireOnActionFailEvent(actionEntry, "Favorites action failed");
                }
            }
        });
    }

    /**
     * Re-fetches the entry's own URL after a favorites change and copies the returned favorites
     * action into the caller's entry. That entry is known to implement IFavoritesAction from the
     * check in favoritesAction.
     */
    private void updateFavoriteAction(final NormalEntry entry, final ActionEntry actionEntry, final MessageEntry messageEntry) {

        OkHttpManager.getResponse(entry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(actionEntry, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(actionEntry, "Favorites update failed: json error");
                    return;
                }

                if (newEntry instanceof IFavoritesAction) {
                    IFavoritesAction favoritesAction = (IFavoritesAction) newEntry;
                    ((IFavoritesAction) entry).updateFavoritesAction(favoritesAction.getFavoritesAction());
                    // The reported message is the description from step one. The add flag comes
                    // from the action that was performed, not from the refreshed one.
                    fireOnFavoritesResult(entry, messageEntry.getDescription(), actionEntry.isActionAdd());
                } else {
                    fireOnActionFailEvent(actionEntry, "Favorites update failed");
                }

            }
        });
    }

    /**
     * Single request: a message entry answer reports its description as the result, and any other
     * answer is reported as a failure with a fixed text.
     */
    public void playlistRemoveFromAction(final NormalEntry entry, final ActionEntry actionEntry) {
        Log.d(TAG, "playlist remove: " + actionEntry.getUrl());

        fireOnActionLoading();

        OkHttpManager.getResponse(actionEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(actionEntry, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(actionEntry, "Playlist remove failed: json error");
                    return;
                }
                if (newEntry instanceof MessageEntry) {
                    fireOnPlaylistRemoveFromResult(entry, ((MessageEntry) newEntry).getDescription());
                } else {
                    fireOnActionFailEvent(actionEntry, "Playlist remove failed");
                }
            }
        });
    }

    /**
     * Same pattern as remove: one request, a message entry is success and anything else fails with
     * a fixed text.
     */
    public void playlistDeleteAction(final NormalEntry entry, final ActionEntry actionEntry) {
        Log.d(TAG, "playlist delete: " + actionEntry.getUrl());

        fireOnActionLoading();

        OkHttpManager.getResponse(actionEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(actionEntry, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(actionEntry, "Playlist delete failed: json error");
                    return;
                }
                if (newEntry instanceof MessageEntry) {
                    fireOnPlaylistDeleteResult(entry, ((MessageEntry) newEntry).getDescription());
                } else {
                    fireOnActionFailEvent(actionEntry, "Playlist delete failed");
                }
            }
        });
    }

    /**
     * A form entry answer is passed on whole and nothing is submitted here; any other type counts
     * as failure.
     */
    public void playlistAddToAction(final NormalEntry entry, final ActionEntry actionEntry) {
        Log.d(TAG, "playlist add to trigger: " + actionEntry.getUrl());

        fireOnActionLoading();

        OkHttpManager.getResponse(actionEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(actionEntry, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(actionEntry, "Playlist add to failed: json error");
                    return;
                }
                if (newEntry instanceof FormEntry) {
                    fireOnPlaylistAddToResult(entry, (FormEntry) newEntry);
                } else {
                    fireOnActionFailEvent(actionEntry, "Playlist add to failed");
                }
            }
        });
    }

    /**
     * Takes a plain URL, so failures carry a null action entry; a message entry answer counts as
     * success.
     */
    public void playlistAddToExist(final NormalEntry entry, String url) {
        Log.d(TAG, "playlist add to exist: " + url);

        fireOnActionLoading();

        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(null, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(null, "Playlist add to exist failed: json error");
                    return;
                }
                if (newEntry instanceof MessageEntry) {
                    fireOnPlaylistAddToExistResult(entry, ((MessageEntry) newEntry).getDescription());
                } else {
                    fireOnActionFailEvent(null, "Playlist add to exist failed");
                }
            }
        });
    }

    /**
     * Takes a plain URL like the other follow-up calls; success requires a form entry, which is
     * handed over unsubmitted.
     */
    public void playlistCreateNewAction(final NormalEntry entry, String url) {
        Log.d(TAG, "playlist create new: " + url);

        fireOnActionLoading();

        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(null, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(null, "Playlist create new failed: json error");
                    return;
                }
                if (newEntry instanceof FormEntry) {
                    fireOnPlaylistCreateNewResult(entry, (FormEntry) newEntry);
                } else {
                    fireOnActionFailEvent(null, "Playlist create new failed");
                }
            }
        });
    }

    /**
     * A message entry answer reports its description; any other answer, bad JSON or a network
     * error fails with a null action entry.
     */
    public void playlistAddToNew(final NormalEntry entry, final String url) {
        Log.d(TAG, "playlist add to new: " + url);

        fireOnActionLoading();

        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = "";
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    error = e.getMessage();
                }
                fireOnActionFailEvent(null, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    Log.d(TAG, "action: " + result.substring(0, 64));
                } else {
                    Log.d(TAG, "action: " + result);
                }
                BaseEntry newEntry = null;
                try {
                    newEntry = TreeJsonParser.parse(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fireOnActionFailEvent(null, "Playlist add to new failed: json error");
                    return;
                }
                if (newEntry instanceof MessageEntry) {
                    fireOnPlaylistAddToNewResult(entry, ((MessageEntry) newEntry).getDescription());
                } else {
                    fireOnActionFailEvent(null, "Playlist add to new failed");
                }
            }
        });
    }
}

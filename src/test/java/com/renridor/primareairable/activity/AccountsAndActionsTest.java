/*
 * Drives the service screens under Robolectric against the harness's web API. For each test, setUp
 * starts a fresh AppHarness with its server, opens the services screen and waits for the Deezer
 * tile to become visible. The tests then move between screens by clicking a view and building the
 * next activity from the intent the previous one started (follow, startedForResult,
 * startedIntent), so every screen after the first is created by the test. The static helpers act
 * on whatever the user would see last: the latest dialog and the latest toast. So moreOn must open
 * an actions dialog before pick reads it, and PlaybackActivityTest reuses pick and waitForToast.
 * Server-side state such as favourites and playlists changes during a test and is checked through
 * later listings.
 */
package com.renridor.primareairable.activity;

import static com.renridor.primareairable.AppHarness.follow;
import static com.renridor.primareairable.AppHarness.waitFor;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.loaded;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.loginToDeezer;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.open;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.tap;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.titleAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.airable.entity.IFavoritesAction;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.utils.HttpRequestService;
import com.renridor.airable.utils.TreeCache;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.primareairable.R;
import com.renridor.primareairable.view.HeaderGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service logins and the actions on browsed entries, against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndActionsTest {
    /**
     * Created anew for each test in setUp and stopped in tearDown, so no test sees another's
     * server or app state.
     */
    private AppHarness harness;
    /**
     * The services screen each test starts from; tests open a service by clicking one of its
     * tiles.
     */
    private SelectServicesActivity services;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        harness.startServer();
        services = harness.openServices();
        View deezer = services.findViewById(R.id.service_deezer);
        // Tests click service tiles only once the Deezer tile is visible, so no click lands on a
        // tile the screen has not yet shown.
        waitFor(() -> deezer.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the server and harness never outlive the
        // test that started them.
        harness.stop();
    }

    /** Taps the "more" button of the row with this title. */
    static void moreOn(ServiceBrowseActivity activity, String title) {
        // Scans every adapter position but matches only NormalEntry items, so other item types are
        // skipped, and the first row whose title equals the argument wins. The row is built with
        // getView(i, null, grid), a view not attached to the grid, and clicking its more button
        // opens the actions dialog that pick then reads.
        HeaderGridView grid = activity.findViewById(R.id.grid_content);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof NormalEntry && title.equals(((NormalEntry) item).getTitle())) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.btn_more_action).performClick();
                return;
            }
        }
        // An AssertionError makes a missing row count as a test failure, like a failed assert.
        throw new AssertionError("no row " + title);
    }

    /** Taps the action with this title in the actions dialog shown last, once it is there. */
    static void pick(String action) throws InterruptedException {
        // Waits until the latest dialog holds a ListView with an item equal to the action text.
        // Items are compared with action.equals(item), so only items equal to that String match,
        // leading spaces included (as in " + New playlist"). A null ListView counts as not shown
        // yet.
        waitFor(() -> {
            ListView shown = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            for (int i = 0; shown != null && i < shown.getAdapter().getCount(); i++) {
                if (action.equals(shown.getAdapter().getItem(i))) {
                    return true;
                }
            }
            return false;
        });
        // The list is looked up again because the wait only yields a boolean. performItemClick
        // with a freshly built row fires the dialog's item listener as a tap would. When one pick
        // opens a further dialog, the next pick reads that newer one.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (action.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    /**
     * Depth-first search that tests the view itself before its children and returns the first view
     * of the type. It returns null when nothing matches, which pick's wait reads as not shown yet.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so when the same message is expected twice, another
        // toast must come between; the favourites test gets that from the removal toast between
        // its two additions.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void formLoginRefusesWrongDetailsAndBackLeavesTheService() throws Exception {
        // Deezer without a stored login: the browse screen asks for LoginActivity for a result,
        // with LOGIN_REQUEST_CODE.
        services.findViewById(R.id.service_deezer).performClick();
        ServiceBrowseActivity browse = follow(services);
        ShadowActivity.IntentForResult request = AppHarness.startedForResult(browse, LoginActivity.class);
        assertEquals(ServiceBrowseActivity.LOGIN_REQUEST_CODE, request.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();

        // Submitting the form as built gets the refusal toast, and the login screen stays open for
        // another try.
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("Wrong user name or password");
        assertFalse(login.isFinishing());

        // Backing out of the login sets LOGIN_RESULT_CODE with no data. Handing that to the browse
        // screen's onActivityResult, as the system would, makes the browse screen finish as well.
        login.onBackPressed();
        assertEquals(ServiceBrowseActivity.LOGIN_RESULT_CODE, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getResultIntent());
        browse.onActivityResult(request.requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(browse.isFinishing());
    }

    @Test
    public void webLoginOpensThePageAndTheServiceLoadsOnceAllowed() throws Exception {
        // Tidal logs in through a web page: the browse screen starts WebActivity for a result, and
        // the WebView's last loaded URL is the login page.
        services.findViewById(R.id.service_tidal).performClick();
        Intent browseIntent = AppHarness.startedIntent(services, ServiceBrowseActivity.class);
        ActivityController<ServiceBrowseActivity> browse = Robolectric.buildActivity(ServiceBrowseActivity.class, browseIntent).setup();
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                AppHarness.startedForResult(browse.get(), WebActivity.class).intent).setup().get();
        WebView webView = find(web.findViewById(R.id.layout_web), WebView.class);
        String page = shadowOf(webView).getLastLoadedUrl();

        // The user allows on the page; the browser follows the server's redirect.
        String html;
        // Fetches the login page over HTTP; the "\\A" delimiter makes the Scanner return the whole
        // stream as one token. The first href found is taken as the allow link.
        try (InputStream in = new URL(page).openStream()) {
            html = new Scanner(in).useDelimiter("\\A").next();
        }
        Matcher allow = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(allow.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(allow.group(1)).openConnection();
        // Redirects are not followed, so that the Location header, the page the browser would open
        // next, can be passed to the WebViewClient. Its onPageStarted with that URL is what makes
        // WebActivity finish.
        connection.setInstanceFollowRedirects(false);
        String next = connection.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, next, null);
        assertTrue(web.isFinishing());

        // Pausing and resuming the browse screen is how returning from the web screen is
        // simulated. The resumed screen then loads the Tidal index, whose first row is "New
        // albums".
        browse.pause().resume();
        ServiceBrowseActivity index = loaded(browse.get());
        assertEquals("New albums", titleAt((HeaderGridView) index.findViewById(R.id.grid_content), 0));
    }

    @Test
    public void logoutEndsTheLoginAndThePlaybackOfThatService() throws Exception {
        // The activity returned by loginToDeezer is finished straight away, and the test goes on
        // from the services screen with the login in place.
        loginToDeezer(services).finish();
        ServiceBrowseActivity index = open(services, R.id.service_deezer);
        tap(index, "New releases");
        ServiceBrowseActivity albums = loaded(follow(index));
        tap(albums, "Paper Boats");
        ServiceBrowseActivity album = loaded(follow(albums));
        tap(album, "Lanterns");
        // Tapping a track starts its playback, so before logout the app's playlist has "Lanterns"
        // as its current item.
        assertEquals("Lanterns", PrimareAirApp.instance.getMyPlaylist().currentPlayable().getTitle());

        // "Log out" is tapped on the index screen, which is still open underneath the album
        // screens.
        tap(index, "Log out");
        waitFor(index::isFinishing);
        // Logging out clears the app's playback. Requesting the Deezer service URL again, with the
        // auth header built from the current token, returns a login form, so the server no longer
        // holds the login.
        assertNull(PrimareAirApp.instance.getMyPlayback());
        String deezer = TreeCache.getInstance().getDeezerService().getUrl();
        assertTrue(TreeJsonParser.parse(HttpRequestService.getStringResponse(deezer, UrlBuilder.getAuthHeader(
                UrlBuilder.TOKEN_ENTRY.getToken(), UrlBuilder.TOKEN_ENTRY.getTimeStamp()))) instanceof LoginFormEntry);
    }

    @Test
    public void entryActionsShowDescriptionsOpenArtistsAndToggleFavourites() throws Exception {
        loginToDeezer(services).finish();
        ServiceBrowseActivity index = open(services, R.id.service_deezer);
        tap(index, "New releases");
        ServiceBrowseActivity albums = loaded(follow(index));

        moreOn(albums, "Blue Hours");
        pick("Description");
        // Runs the pending main-looper tasks, so the description dialog is shown before it is read
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog description = ShadowDialog.getLatestDialog();
        assertEquals("A record of quiet jazz",
                ((TextView) description.findViewById(android.R.id.message)).getText().toString());
        description.dismiss();

        moreOn(albums, "Blue Hours");
        pick("Go to artist");
        // "Go to artist" starts a new browse screen, titled in its action bar with the album's
        // artist.
        ServiceBrowseActivity artist = loaded(follow(albums));
        assertEquals("The Quartet", ((TextView) artist.findViewById(R.id.txt_actionbar_title)).getText().toString());

        moreOn(albums, "Blue Hours");
        pick("Add to favourites");
        waitForToast("Blue Hours was added to your favourites");
        HeaderGridView grid = albums.findViewById(R.id.grid_content);
        // Blue Hours is item 0. After it is added, its favourites action turns into
        // favorite.remove, so the next "more" offers removal instead.
        IFavoritesAction blueHours = (IFavoritesAction) grid.getAdapter().getItem(0);
        assertEquals("favorite.remove", blueHours.getFavoritesAction().getEntryID().getID());
        // Removed elsewhere than on a favourites listing, the row stays.
        moreOn(albums, "Blue Hours");
        pick("Remove from favourites");
        waitForToast("Blue Hours was removed from your favourites");
        assertEquals(3, grid.getCount());
        moreOn(albums, "Blue Hours");
        pick("Add to favourites");
        waitForToast("Blue Hours was added to your favourites");

        // Opening Favourites from the index lists Blue Hours, which was added again just before.
        // Removing it from this listing drops the row, leaving 0.
        tap(index, "Favourites");
        ServiceBrowseActivity favourites = loaded(follow(index));
        moreOn(favourites, "Blue Hours");
        pick("Remove from favourites");
        waitForToast("Blue Hours was removed from your favourites");
        assertEquals(0, ((HeaderGridView) favourites.findViewById(R.id.grid_content)).getCount());
    }

    @Test
    public void playlistsTakeTracksAreCreatedAndLoseTracksAndAreDeleted() throws Exception {
        loginToDeezer(services).finish();
        ServiceBrowseActivity index = open(services, R.id.service_deezer);
        tap(index, "New releases");
        ServiceBrowseActivity albums = loaded(follow(index));
        tap(albums, "Blue Hours");
        ServiceBrowseActivity album = loaded(follow(albums));

        moreOn(album, "Harbour Lights");
        // "Add to playlist" opens a second dialog listing the user's playlists, and the next pick
        // chooses "Road Trip" from it.
        pick("Add to playlist");
        pick("Road Trip");
        waitForToast("Harbour Lights was added to Road Trip");

        moreOn(album, "Late Train");
        pick("Add to playlist");
        pick(" + New playlist");
        // The create dialog is recognised by its edit field. Clicking positive while the name is
        // empty gives the empty-name toast and keeps the dialog open for the retry with "Evening".
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog) != null);
        Dialog create = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.btn_positive).performClick();
        assertEquals(albums.getString(R.string.toast_playlist_create_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edit_dialog)).setText("Evening");
        create.findViewById(R.id.btn_positive).performClick();
        waitForToast("Playlist Evening was created");

        tap(index, "My playlists");
        ServiceBrowseActivity mine = loaded(follow(index));
        HeaderGridView playlists = mine.findViewById(R.id.grid_content);
        // Two playlists are listed: Road Trip and the newly created Evening.
        assertEquals(2, playlists.getCount());
        tap(mine, "Road Trip");
        ServiceBrowseActivity roadTrip = loaded(follow(mine));
        HeaderGridView tracks = roadTrip.findViewById(R.id.grid_content);
        // The count is taken before the removal, so the check does not depend on how many tracks
        // Road Trip held at the start.
        int before = tracks.getCount();
        moreOn(roadTrip, "Harbour Lights");
        pick("Remove from playlist");
        waitForToast("Harbour Lights was removed from Road Trip");
        assertEquals(before - 1, tracks.getCount());

        // The playlist is deleted from the "My playlists" screen that is still open, and its grid
        // drops from 2 rows to 1.
        moreOn(mine, "Evening");
        pick("Delete playlist");
        waitForToast("Playlist Evening was deleted");
        assertEquals(1, playlists.getCount());
    }
}

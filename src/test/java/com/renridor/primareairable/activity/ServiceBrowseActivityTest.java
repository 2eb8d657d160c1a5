/*
 * Drives ServiceBrowseActivity against the local server. Each test starts the harness and server,
 * opens the service screen and waits for the service_tunein button. It then clicks buttons and
 * rows and takes the next activity from AppHarness.follow. The static helpers chain these steps:
 * open taps a service, loaded waits for a first listing, tap clicks a titled row, and
 * loginToDeezer completes the login screen by hand. The tests cover paging, cover images, expired
 * tokens, a listing missing from the cache, search results and grid layout under headers.
 */
package com.renridor.primareairable.activity;

import static com.renridor.primareairable.AppHarness.follow;
import static com.renridor.primareairable.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.utils.TreeCache;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.R;
import com.renridor.primareairable.view.HeaderGridView;
import com.renridor.standin.AirableServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceBrowseActivityTest {
    /**
     * Stopped after each test, which also stops the server it started.
     */
    private AppHarness harness;
    /**
     * Kept so that tests can expire its tokens partway through.
     */
    private AirableServer server;
    /**
     * The service screen opened in setUp; every test starts its taps from here.
     */
    private SelectServicesActivity services;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = harness.startServer();
        services = harness.openServices();
        View tunein = services.findViewById(R.id.service_tunein);
        // Each test begins only after the service list has loaded, so a click on a service button
        // finds its service known.
        waitFor(() -> tunein.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Taps a service on the service screen and waits for its first listing. */
    static ServiceBrowseActivity open(SelectServicesActivity services, int button) throws Exception {
        services.findViewById(button).performClick();
        // The returned activity is the one the click started, handed back only once its grid holds
        // entries.
        return loaded(follow(services));
    }

    static ServiceBrowseActivity loaded(ServiceBrowseActivity activity) throws InterruptedException {
        HeaderGridView grid = activity.findViewById(R.id.grid_content);
        // Header views fill whole rows, so they take getHeaderViewCount() times getNumColumns()
        // positions. With 1 header in 3 columns, the count must reach 4 before any real entry is
        // shown.
        waitFor(() -> grid.getAdapter() != null && grid.getCount() > grid.getHeaderViewCount() * grid.getNumColumns());
        return activity;
    }

    /** Taps the row with this title, as a user would. */
    static void tap(ServiceBrowseActivity activity, String title) {
        HeaderGridView grid = activity.findViewById(R.id.grid_content);
        // Non-NormalEntry items, such as header cells, are passed over.
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof NormalEntry && title.equals(((NormalEntry) item).getTitle())) {
                // A fresh row view is built for the click, and the position also serves as the row
                // id.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        // Fails the test rather than clicking nothing, so a missing row is not mistaken for a slow
        // one.
        throw new AssertionError("no row " + title);
    }

    /**
     * Opens Deezer, logs in on the login screen it leads to, and hands the result back.
     */
    static ServiceBrowseActivity loginToDeezer(SelectServicesActivity services) throws Exception {
        // Without a login, the service_deezer listing leads to the login screen instead of
        // entries.
        services.findViewById(R.id.service_deezer).performClick();
        ServiceBrowseActivity browse = follow(services);
        // Robolectric records the activities started for a result but does not launch them, so the
        // login screen is built by hand from the recorded intent.
        ShadowActivity.IntentForResult request = AppHarness.startedForResult(browse, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("listener");
        ((EditText) login.findViewById(R.id.edit_password)).setText("let-me-in");
        login.findViewById(R.id.btn_login).performClick();
        // The login reply arrives off the main thread, and the screen finishes only after it
        // succeeds.
        waitFor(login::isFinishing);
        // Robolectric does not deliver the result back to the caller, so it is passed on by hand
        // with the original request code.
        browse.onActivityResult(request.requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return loaded(browse);
    }

    static String titleAt(HeaderGridView grid, int position) {
        // Throws ClassCastException if the position holds a header or anything other than a
        // NormalEntry.
        return ((NormalEntry) grid.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void browsesFoldersGridsHeadersImagesAndPages() throws Exception {
        ServiceBrowseActivity index = open(services, R.id.service_tunein);
        HeaderGridView grid = index.findViewById(R.id.grid_content);
        // The index grid has no header, so its first entry sits at position 0.
        assertEquals("Local radio", titleAt(grid, 0));
        assertEquals(1, grid.getNumColumns());

        tap(index, "Local radio");
        ServiceBrowseActivity local = loaded(follow(index));
        HeaderGridView radios = local.findViewById(R.id.grid_content);
        assertEquals("Local radio", ((TextView) local.findViewById(R.id.txt_actionbar_title)).getText().toString());
        // The first page holds exactly PAGE_SIZE (25) entries.
        assertEquals(AirableServer.PAGE_SIZE, radios.getCount());
        // Scrolling to row 20, near the end of the page, makes the grid ask for the next page.
        radios.setSelection(20);
        // 32 is one page of 25 plus the 7 entries left on the second page.
        waitFor(() -> radios.getCount() == 32);

        ImageView art = radios.getAdapter().getView(0, null, radios).findViewById(R.id.img_content);
        // The width checked is that of the decoded bitmap, not the 300 that the listing declares
        // for each image.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void anExpiredTokenIsFetchedAgainAndTheRequestRepeated() throws Exception {
        // Every token is dropped before the first listing request, so that request is refused and
        // the listing shows only if a new token is fetched and the request sent again.
        server.expireTokens();
        ServiceBrowseActivity index = open(services, R.id.service_tunein);
        assertEquals("Local radio", titleAt((HeaderGridView) index.findViewById(R.id.grid_content), 0));
    }

    @Test
    public void aListingThatIsNoLongerCachedLeadsBackToThePlayers() throws Exception {
        // The key given is not a listing the app has cached.
        ServiceBrowseActivity gone = Robolectric.buildActivity(ServiceBrowseActivity.class, new Intent(services, ServiceBrowseActivity.class)
                .putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, "airable.directory.gone")).setup().get();
        assertTrue(gone.isFinishing());
        // The check lies in AppHarness.startedIntent; its result is not used.
        AppHarness.startedIntent(gone, MainActivity.class);
    }

    @Test
    public void searchShowsRadioResultsAndOpensThemWhole() throws Exception {
        ServiceBrowseActivity index = open(services, R.id.service_tunein);
        // Typing before the search node for the service is cached would give the search nothing to
        // send.
        waitFor(() -> TreeCache.getInstance().getSearchNodes().containsKey("TUNEIN"));
        ListView results = index.findViewById(R.id.list_search_result);
        EditText search = index.findViewById(R.id.edit_search);

        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView notFound = index.findViewById(R.id.txt_result_not_found);
        // Also waits for the progress bar to hide, so the not-found text is not checked while the
        // request is still running.
        waitFor(() -> notFound.getVisibility() == View.VISIBLE && index.findViewById(R.id.progress_loading).getVisibility() != View.VISIBLE);

        search.setText("radio o");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows: the result listing's header and its single match.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 2);
        assertEquals("Radio stations", ((NormalEntry) results.getAdapter().getItem(0)).getTitle());
        assertEquals("Radio Oslo", ((NormalEntry) results.getAdapter().getItem(1)).getTitle());

        // With the token gone by then, the header's own listing is still the one asked for again.
        server.expireTokens();
        // Clicks the header row, not the radio row.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        HeaderGridView grid = index.findViewById(R.id.grid_content);
        // The grid then holds the header's own listing, reloaded, with one entry.
        waitFor(() -> grid.getCount() == 1 && "Radio Oslo".equals(titleAt(grid, 0)));
    }

    @Test
    public void albumsAndArtistsShowInAGridUnderTheirHeader() throws Exception {
        // The first browse activity is finished once logged in, so the tap below opens a fresh one
        // that reaches the index.
        loginToDeezer(services).finish();
        ServiceBrowseActivity index = open(services, R.id.service_deezer);
        tap(index, "Artists");
        ServiceBrowseActivity artists = loaded(follow(index));
        tap(artists, "The Quartet");
        ServiceBrowseActivity artist = loaded(follow(artists));
        HeaderGridView grid = artist.findViewById(R.id.grid_content);
        // Measured at an exact 1000 by 1000, so the grid can work out how many columns fit;
        // without a measure pass the column count is not settled.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertTrue("albums in columns", grid.getNumColumns() > 1);
        assertEquals(1, grid.getHeaderViewCount());
        View header = grid.getAdapter().getView(0, null, grid);
        assertEquals("The Quartet", ((TextView) header.findViewById(R.id.txt_grid_header_title)).getText().toString());

        tap(artist, "Northern Sky");
        ServiceBrowseActivity album = loaded(follow(artist));
        HeaderGridView tracks = album.findViewById(R.id.grid_content);
        // Track listings stay in one column even under a header.
        assertEquals(1, tracks.getNumColumns());
        View albumHeader = tracks.getAdapter().getView(0, null, tracks);
        assertEquals("Northern Sky", ((TextView) albumHeader.findViewById(R.id.txt_grid_header_title)).getText().toString());
        // Position 0 holds the album header, so the first track is at 1.
        assertEquals("Aurora", titleAt(tracks, 1));
    }

    @Test
    public void searchGroupsResultsByKindAndExpandsAKind() throws Exception {
        loginToDeezer(services).finish();
        ServiceBrowseActivity index = open(services, R.id.service_deezer);
        waitFor(() -> TreeCache.getInstance().getSearchNodes().containsKey("DEEZER"));
        ListView results = index.findViewById(R.id.list_search_result);
        EditText search = index.findViewById(R.id.edit_search);
        search.setText("a");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            rows.add(((NormalEntry) results.getAdapter().getItem(i)).getTitle());
        }
        // Each kind header is followed by its matches. The "Show more" row after the track matches
        // shows more exist, and the playlist header has no matches under it.
        assertEquals(Arrays.asList("Artists", "The Quartet", "Maya Lind", "Albums", "Paper Boats",
                "Tracks", "Harbour Lights", "Late Train", "Hidden Track", "Show more", "Playlists"), rows);

        int footer = rows.indexOf("Show more");
        results.performItemClick(results.getAdapter().getView(footer, null, results), footer, footer);
        // The footer is replaced by 4 more tracks, so 11 rows become 14.
        assertEquals(rows.size() - 1 + 4, results.getAdapter().getCount());
        // Rows 9 to 12 are the added tracks, and "Lanterns" is the last of them, just before the
        // playlist header, now at 13.
        assertEquals("Lanterns", ((NormalEntry) results.getAdapter().getItem(12)).getTitle());
    }
}

/*
 * Shows one level of a streaming-service browse tree as a grid or a single-column list, together
 * with a search panel, per-item action dialogs and a mini player bar. onCreate looks up the node
 * to show in TreeCache using the key from the launching intent, and onResume fetches that node's
 * URL. The browse response is parsed by TreeJsonParser and handled by entry type: a listing fills
 * the grid, a login form opens LoginActivity, an error triggers one token refresh and retry, and a
 * message may open a web login. Tapping a playable item replaces the app playlist and opens
 * PlaybackActivity; tapping a browsable item caches it and starts another instance of this screen,
 * keyed by parent and child. Network callbacks pass UI work back through runOnUiThread, and
 * playback listener events reach the views through PlaybackListenerHandler.
 */
package com.renridor.primareairable.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.ActionEntry;
import com.renridor.airable.entity.AlbumArtistEntry;
import com.renridor.airable.entity.AlbumEntry;
import com.renridor.airable.entity.ArtistEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.CustomEntry;
import com.renridor.airable.entity.EntryID;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FieldEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.IFavoritesAction;
import com.renridor.airable.entity.IImagesContainer;
import com.renridor.airable.entity.IPlaylistAction;
import com.renridor.airable.entity.ImageProperty;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.Pagination;
import com.renridor.airable.entity.PlayableEntry;
import com.renridor.airable.entity.PlaylistEntry;
import com.renridor.airable.entity.ProgramEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.SkipProperty;
import com.renridor.airable.entity.SoundQuality;
import com.renridor.airable.entity.TrackArtistEntry;
import com.renridor.airable.entity.TrackEntry;
import com.renridor.airable.utils.TreeCache;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaybackListener;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;
import com.renridor.primareairable.data.ActionItem;
import com.renridor.primareairable.data.AirableServices;
import com.renridor.primareairable.dialog.ActionsDialogFragment;
import com.renridor.primareairable.dialog.DescriptionDialogFragment;
import com.renridor.primareairable.dialog.PlaylistCreateDialogFragment;
import com.renridor.primareairable.dialog.StreamQualityDialogFragment;
import com.renridor.primareairable.util.HtmlTextUtil;
import com.renridor.primareairable.util.PreferenceUtil;
import com.renridor.primareairable.view.HeaderGridView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceBrowseActivity extends BaseActivity implements IPlaybackListener {

    private static final String TAG = "ServiceBrowseActivity";
    /**
     * Extras carry TreeCache keys rather than entries: the key of the parent listing and the key
     * of the node to browse. onCreate looks both up in TreeCache, so whoever starts this screen,
     * such as browseVisible, must put the nodes into the cache first.
     */
    public static final String BUNDLE_KEY_PARENT = "parent";
    public static final String BUNDLE_KEY_BROWSEABLE_ENTRY = "browseable_entry";

    /**
     * showLogin passes the key of the cached LoginFormEntry to LoginActivity under this name. The
     * next constant names the extra that onActivityResult reads back: a TreeCache key for the
     * ListingEntry that the login produced.
     */
    public static final String BUNDLE_KEY_LOGIN_FORM_ENTRY = "login_form_entry";
    public static final String BUNDLE_KEY_LOGIN_RESULT_ENTRY = "login_result_entry";
    /**
     * Boolean extra for PlaybackActivity. It is true after an item or program click has just put a
     * new playlist in place, and false when the mini player is opened only to view what is
     * playing.
     */
    public static final String BUNDLE_KEY_IS_START_PLAYBACK = "is_start_playback";
    /**
     * One request code serves both LoginActivity and WebActivity. onActivityResult acts only when
     * the result code also equals LOGIN_RESULT_CODE, so any other result falls through untouched.
     */
    public static final int LOGIN_REQUEST_CODE = 1;
    public static final int LOGIN_RESULT_CODE = 1;

    /** Minimum number of items before the next page is loaded on scrolling. */
    private static final int DEFAULT_MIN_MEDIA_ITEMS = 20;

    /**
     * Created in onCreate, so every message it receives is handled on the UI thread. That includes
     * playback listener callbacks and the long-press volume threads.
     */
    private PlaybackListenerHandler handler;

    /**
     * Chosen once by addGridHeader from the type of the loaded node. Only ListAdapter reads it,
     * and it hides item artwork when the value is AlbumHeaderView.
     */
    enum BrowseViewType {
        Default,
        AlbumHeaderView,
        PlaylistHeaderView,
        ArtistHeaderView,
    }

    private BrowseViewType viewType = BrowseViewType.Default;
    /**
     * Starts as the node looked up from the intent and is replaced by the ListingEntry that
     * browseUrl loads. addGridHeader and updateFavoriteAction check whatever it holds at the
     * moment they run.
     */
    private NormalEntry currentNode;
    /**
     * Parent node from the intent. It is the parent argument to TreeJsonParser.parse for every
     * response except the token refresh, and its key is forwarded to LoginActivity by showLogin.
     */
    private NormalEntry parentNode;
    /**
     * controls
     */
    private ImageButton actionBack;
    private ImageView imgService;
    private TextView txtTitle;
    private ProgressBar loadingBar;
    private HeaderGridView gridContent;
    /**
     * Null until the first listing arrives. browseUrl and onActivityResult each install a new
     * GridAdapter or ListAdapter rather than reusing the old one, and loadNextPage and the action
     * handlers work on whichever adapter is current.
     */
    private ContentAdapter contentAdapter;

    private EditText editSearch;
    private ImageButton btnSearchOptions;
    private RelativeLayout layoutSearchResult;
    private ListView listSearchResult;
    /**
     * Feeds the search result list; setData and expand rebuild its rows from the latest search
     * response.
     */
    private SearchResultAdapter searchResultAdapter;
    private TextView txtResultNotFound;

    private ImageView imgMiniAlbumArt;
    private ImageView imgMiniPlayService;
    private ImageButton btnPlayPause;
    private TextView txtMiniMetaTitle;
    private TextView txtMiniMetaSubtitle;

    private ImageButton btnPlayPrevious;
    private TextView txtVolume;
    private ImageButton btnVolumeMinus;
    private ImageButton btnVolumePlus;
    private ImageButton btnPlayNext;

    /**
     * Url
     */
    private String requestUrl;

    /**
     * What code for one repeated volume step. PlaybackListenerHandler handles it alongside the
     * listener codes and reads the direction from the message bundle under the key below.
     */
    private static final int MSG_CHANGE_VOLUME = 17;
    private static final String MSG_BUNDLE_IS_VOLUME_DOWN = "key_is_volume_down";
    /**
     * Volume last shown on the tablet bar. changeVolume steps from this value instead of asking
     * the player, and only updateCurrentVolume writes it.
     */
    private int currentVolume;
    /**
     * Touch events on the UI thread write these flags, and the repeat threads started on long
     * press poll them. volatile makes the release visible to the polling loop so that it stops.
     */
    private volatile boolean isVolumeMinusPressed;
    private volatile boolean isVolumePlusPressed;

    /**
     * Drawable id chosen per browse service in onCreate and used as both placeholder and error
     * image for artwork loads. It keeps its default of 0 when the service matches no case.
     */
    private int imgPlaceHolder;

    /**
     * Shared player taken from the app object. When it is null, onCreate returned early and no
     * listener is ever registered.
     */
    private IPlayback playback;
    /**
     * Set after the first call to addGridHeader, so later reloads, such as after clearing a
     * search, do not add a second header.
     */
    private boolean isAddHeader;
    /**
     * True while a next-page request is in flight. It is set before the request and cleared on
     * failure or as soon as a response arrives, which keeps repeated onScroll calls from sending
     * duplicates.
     */
    private boolean isLoadingNextPage;
    /**
     * Guards onProgramNext against overlapping skips; every callback path of that method clears it
     * again.
     */
    private boolean isProgramSkipping;

    /**
     * Shared by the album art, title and subtitle of the mini player. The false extra tells
     * PlaybackActivity not to start anything new.
     */
    private final View.OnClickListener miniPlayerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ServiceBrowseActivity.this, PlaybackActivity.class);
            intent.putExtra(BUNDLE_KEY_IS_START_PLAYBACK, false);
            startActivity(intent);
        }
    };

    /**
     * Reached on the UI thread through MSG_COMPLETION. The follow-up is left entirely to the app
     * object's checkReloadProgram.
     */
    private void onCompletion() {
        myApp.checkReloadProgram();
    }

    /**
     * if the track is fully played, stop the playback.
     * @param position elapsed time
     * @param duration duration
     */
    private void updatePlayPosition(int position, int duration) {
        // Stops playback only at the exact end. A position of 0 is ignored, so a stream reporting
        // 0 of 0 keeps running, while 215 of 215 stops it if the player is active.
        if (position != 0) {
            if (position == duration) {
                if (playback.isActive()) {
                    playback.stop();
                }
            }
        }
    }

    private void updatePlaybackMeta(IPlayable playable) {
        // A null playable leaves the previous title, artist and art on screen.
        if (playable == null) {
            return;
        }
        // Title and artist are HTML-decoded before display. The album icon shows while the art
        // loads and stays if loading fails.
        txtMiniMetaTitle.setText(HtmlTextUtil.decodeHtml(playable.getTitle()));
        txtMiniMetaSubtitle.setText(HtmlTextUtil.decodeHtml(playable.getArtist()));
        Picasso.with(ServiceBrowseActivity.this)
                .load(playable.getAlbumArt())
                .placeholder(R.mipmap.icon_albums)
                .error(R.mipmap.icon_albums)
                .into(imgMiniAlbumArt);
    }

    private void updatePlaybackState(PlaybackState state) {
        // Only PLAYING shows the pause icon; every other listed state, including TRANSITIONING,
        // shows the play icon.
        switch (state) {
            case STOPPED:
            case CUSTOM:
            case INITIAL:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                break;
            case PLAYING:
                btnPlayPause.setImageResource(R.mipmap.icon_pause);
                break;
            case PAUSED:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                break;
            case TRANSITIONING:
                btnPlayPause.setImageResource(R.mipmap.icon_play);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load happens here, not in onCreate. It is skipped when the grid already has
        // items, so returning from a child screen does not refetch. When onCreate returned early
        // without a playback, requestUrl is still null, so this check stops before gridContent is
        // used.
        if (!TextUtils.isEmpty(requestUrl) && this.gridContent.getCount() == 0) {
            browseUrl(true, requestUrl);
        }
        // The listener is added here and removed in onPause, so events arrive only while the
        // screen is in front. Because events were missed in the meantime, metadata, state, volume
        // and service image are re-read from the player right away.
        if (playback != null) {
            playback.addListener(this);
            updatePlaybackMeta(playback.getPlayable());
            updatePlaybackState(playback.getPlaybackState());
            updateCurrentVolume(playback.getVolume());
            updateMiniPlayService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playback != null) {
            // Pairs with addListener in onResume.
            playback.removeListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_browse);

        // The handler is created before the playback check, so it exists even when setup stops
        // early.
        handler = new PlaybackListenerHandler(this);
        playback = myApp.getMyPlayback();
        // Without a player, MainActivity is brought to the top with CLEAR_TOP and setup stops
        // before any view is bound. requestUrl then stays null, which lets onResume skip loading.
        if (playback == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        btnPlayPause = findViewById(R.id.btn_mini_play_pause);
        // Press feedback: the button dims to 0.2 alpha on ACTION_DOWN and returns to full alpha
        // 100 ms after ACTION_UP. Returning false leaves the event unconsumed, so the click
        // listener still fires. The same pattern is repeated on the other buttons below.
        btnPlayPause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the command is sent here. The icon changes when the player reports PLAYING,
                // PAUSED or STOPPED through the listener.
                playback.triggerPlayPause();
            }
        });
        this.imgMiniAlbumArt = findViewById(R.id.img_mini_albumart);
        this.txtMiniMetaTitle = findViewById(R.id.txt_mini_meta_title);
        this.txtMiniMetaSubtitle = findViewById(R.id.txt_mini_meta_subtitle);
        this.imgMiniAlbumArt.setOnClickListener(miniPlayerOnClick);
        this.txtMiniMetaTitle.setOnClickListener(miniPlayerOnClick);
        this.txtMiniMetaSubtitle.setOnClickListener(miniPlayerOnClick);

        this.actionBack = findViewById(R.id.action_back);
        actionBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow takes the same staged path as the system back key: close
                // the results, then clear the search, then leave.
                onBackPressed();
            }
        });

        this.loadingBar = findViewById(R.id.progress_loading);
        // Visible from the start; it is hidden when browseUrl shows the first listing.
        this.loadingBar.setVisibility(View.VISIBLE);

        this.imgService = findViewById(R.id.img_actionbar_title);
        this.txtTitle = findViewById(R.id.txt_actionbar_title);

        this.gridContent = findViewById(R.id.grid_content);
        // contentAdapter is still null at this point; browseUrl sets a real adapter once the first
        // listing arrives.
        gridContent.setAdapter(contentAdapter);
        gridContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions count header views, so the header count is subtracted before
                // indexing the adapter data. With one album header, tapping grid position 1 opens
                // data index 0.
                onListItemClick(contentAdapter.getData(), position - gridContent.getHeaderViewCount());
            }
        });

        //加载更多
        isLoadingNextPage = false;
        gridContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetches once a third of the loaded items has scrolled past, and only when at
                // least 20 items are present. With 30 items, loadingOffset is 10, so loadNextPage
                // runs once the first visible item is 10 or more; with 19 items nothing loads.
                // onScroll fires often, so loadNextPage filters out repeats itself.
                if (totalItemCount >= DEFAULT_MIN_MEDIA_ITEMS) {
                    int loadingOffset = totalItemCount / 3;
                    if (firstVisibleItem >= loadingOffset) {
                        loadNextPage();
                    }
                }
            }
        });

        //hide keyboard on scrollng the grid
        gridContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the grid takes focus from the search box, which hides the
                    // keyboard through the focus listener. Returning false lets scrolling and
                    // clicks continue.
                    editSearch.clearFocus();
                    return false;
            }
        });

        /**
         * Search Controls
         */
        this.editSearch = findViewById(R.id.edit_search);
        this.btnSearchOptions = findViewById(R.id.btn_search_options);
        // Toggles the result panel without sending a new search, so earlier results can be shown
        // again.
        btnSearchOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutSearchResult.isShown()) {
                    layoutSearchResult.setVisibility(View.INVISIBLE);
                } else {
                    layoutSearchResult.setVisibility(View.VISIBLE);
                }
            }
        });

        editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is where the keyboard gets hidden; the clearFocus calls in this
                // class reach it this way.
                if(!hasFocus) {
                    /** hide input panel */
                    InputMethodManager imm =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action submits. Text that is empty after trimming is
                // ignored, and returning false lets the editor run its default handling too.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    editSearch.clearFocus();
                    String searchWord = v.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchWord)) {
                        searchFor(searchWord);
                    }
                }
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field restores normal browsing: the results are cleared, the panel is
                // hidden, and the listing at requestUrl is fetched again. The setText("") call in
                // onBackPressed also reaches this.
                if(s.length() == 0) {
                    editSearch.clearFocus();
                    searchResultAdapter.setData(null);
                    txtResultNotFound.setVisibility(View.VISIBLE);
                    listSearchResult.setVisibility(View.INVISIBLE);
                    layoutSearchResult.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    browseUrl(true, requestUrl);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.layoutSearchResult = findViewById(R.id.layout_search_result);
        // Hidden until a search runs or the options button toggles it.
        layoutSearchResult.setVisibility(View.INVISIBLE);

        this.listSearchResult = findViewById(R.id.list_search_result);
        //hide keyboard on scrollng the grid
        listSearchResult.setOnTouchListener((v, event) -> {
                // Same as on the grid: touching the results drops search focus and so hides the
                // keyboard.
                editSearch.clearFocus();
                return false;
        });
        searchResultAdapter = new SearchResultAdapter(this);
        listSearchResult.setAdapter(searchResultAdapter);
        listSearchResult.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are told apart by class. A header loads its category listing into this screen,
            // a footer expands its category in place by ID, and any other row is handled like a
            // grid tap.
            NormalEntry entry = searchResultAdapter.getEntry(position);
            if (entry instanceof CustomHeaderEntry) {
                // CustomHeaderEntry
                browseUrl(true, entry.getUrl());
                // The category listing replaces the grid content, and browseUrl hides the loading
                // bar when a listing comes back.
                layoutSearchResult.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
            } else if (entry instanceof CustomFooterEntry) {
                // CustomFooterEntry
                searchResultAdapter.expand(entry.getEntryID().getID());
            } else {
                // Position is passed unchanged: the list has no header views, and getData returns
                // the same rows that getView draws, header and footer rows included.
                onListItemClick(searchResultAdapter.getData(), position);
            }
        });

        this.txtResultNotFound = findViewById(R.id.txt_result_not_found);
        txtResultNotFound.setOnTouchListener((v, event) -> {
            // Returning true consumes every touch on the not-found message.
            return true;
        });

        Intent intent = getIntent();
        String parent = intent.getStringExtra(BUNDLE_KEY_PARENT);
        String browseableEntry = intent.getStringExtra(BUNDLE_KEY_BROWSEABLE_ENTRY);
        // The browse key from the intent selects the node, so the screen that started this one
        // must have cached it.
        currentNode = TreeCache.getInstance().getNode(browseableEntry);
        // A missing cached node also returns to MainActivity. The screen finishes here, so
        // onResume does not reach its unbound views.
        if (currentNode == null) {
            Intent reloadIntent = new Intent(this, MainActivity.class);
            reloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(reloadIntent);
            finish();
            return;
        }
        // The first load in onResume and every reload after a cleared search fetch this URL.
        this.requestUrl = currentNode.getUrl();
        parentNode = TreeCache.getInstance().getNode(parent);
        // True when the parent is the tree root, comparing keys without regard to case. In three
        // of the cases the root level shows only the logo image and no title text, while deeper
        // levels show a small title image plus the node title. The first case shows its title
        // image and the node title at every level.
        boolean isRootEntry = parentNode.getEntryID().getKey().equalsIgnoreCase(TreeCache.getInstance().getRootNode().getEntryID().getKey());
        switch (myApp.getBrowseService()) {
            case TUNEIN:
                this.imgService.setImageResource(R.mipmap.tunein_title);
                this.txtTitle.setText(currentNode.getTitle());
                this.imgPlaceHolder = R.mipmap.img_tunein;
                break;
            case DEEZER:
                if (isRootEntry) {
                    this.imgService.setImageResource(R.mipmap.deezer_logo);
                } else {
                    this.imgService.setImageResource(R.mipmap.deezer_title);
                    this.txtTitle.setText(currentNode.getTitle());
                }
                this.imgPlaceHolder = R.mipmap.img_deezer;
                break;
            case TIDAL:
                if (isRootEntry) {
                    this.imgService.setImageResource(R.mipmap.tidal_logo);
                } else {
                    this.imgService.setImageResource(R.mipmap.tidal_title);
                    this.txtTitle.setText(currentNode.getTitle());
                }
                this.imgPlaceHolder = R.mipmap.img_tidal;
                break;
            case QOBUZ:
                if (isRootEntry) {
                    this.imgService.setImageResource(R.mipmap.qobuz_logo);
                } else {
                    this.imgService.setImageResource(R.mipmap.qobuz_title);
                    this.txtTitle.setText(currentNode.getTitle());
                }
                this.imgPlaceHolder = R.mipmap.img_qobuz;
                break;
            default:
                break;
        }
        // Bound on every device; updateMiniPlayService fills it in onResume.
        this.imgMiniPlayService = findViewById(R.id.img_mini_play_service);
        // Previous, next and volume controls exist only in the tablet bar, so they are bound only
        // here; updateCurrentVolume likewise returns early on other devices.
        if (myApp.isTablet()) {
            initTabletView();
        }
    }

    private void updateMiniPlayService() {
        // Shows the service of what is playing, which can differ from the service being browsed.
        // With no play service the image is left as it is.
        if (myApp.getMyPlayService() != null) {
            switch (myApp.getMyPlayService()) {
                case TUNEIN:
                    this.imgMiniPlayService.setImageResource(R.mipmap.tunein_title);
                    break;
                case DEEZER:
                    this.imgMiniPlayService.setImageResource(R.mipmap.deezer_title);
                    break;
                case TIDAL:
                    this.imgMiniPlayService.setImageResource(R.mipmap.tidal_title);
                    break;
                case QOBUZ:
                    this.imgMiniPlayService.setImageResource(R.mipmap.qobuz_title);
                    break;
                default:
                    break;
            }
        }
    }

    private void addGridHeader() {
        // Returns early when there is no node or when a header was already added.
        if (currentNode == null) {
            return;
        }
        if (isAddHeader) {
            return;
        }
        // browseUrl replaces currentNode with the loaded ListingEntry just before calling this, so
        // the check runs on the parsed entry's type. Other types get no header, but isAddHeader is
        // still set below, so no header is added later either.
        if (currentNode instanceof AlbumEntry) {
            viewType = BrowseViewType.AlbumHeaderView;
            addAlbumHeader((AlbumEntry) currentNode);
        } else if (currentNode instanceof PlaylistEntry) {
            viewType = BrowseViewType.PlaylistHeaderView;
            addPlaylistHeader((PlaylistEntry) currentNode);
        } else if (currentNode instanceof ArtistEntry) {
            viewType = BrowseViewType.ArtistHeaderView;
            addArtistHeader((ArtistEntry) currentNode);
        }
        isAddHeader = true;
    }

    private void addArtistHeader(final ArtistEntry entry) {
        // Builds the artist variant of the shared header layout: largest artwork, title, no
        // subtitle, and a more-actions button that opens popupActions for this artist.
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.layout_gridview_header, gridContent, false);
        ImageView imgArtWork = headerView.findViewById(R.id.img_grid_header_artwork);
        TextView txtTitle = headerView.findViewById(R.id.txt_grid_header_title);
        TextView txtSubtitle = headerView.findViewById(R.id.txt_grid_header_subtitle);
        ImageButton btnMoreAction = headerView.findViewById(R.id.btn_grid_header_more_action);

        ImageProperty maxImage = entry.getMaxImage();
        // With no image the source is null, and Picasso shows the service placeholder instead.
        String imgSrc = maxImage == null ? null : maxImage.getSrc();
        Picasso.with(ServiceBrowseActivity.this)
                .load(imgSrc)
                .placeholder(imgPlaceHolder)
                .error(imgPlaceHolder)
                .into(imgArtWork);
        txtTitle.setText(entry.getTitle());
        txtSubtitle.setVisibility(View.GONE);
        btnMoreAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        btnMoreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupActions(entry);
            }
        });
        // Header views shift grid positions; the item click listener subtracts them again.
        gridContent.addHeaderView(headerView, currentNode, false);
    }

    private void addPlaylistHeader(final PlaylistEntry entry) {
        // Playlist variant of the shared header; its subtitle shows the track count.
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.layout_gridview_header, gridContent, false);
        ImageView imgArtWork = headerView.findViewById(R.id.img_grid_header_artwork);
        TextView txtTitle = headerView.findViewById(R.id.txt_grid_header_title);
        TextView txtSubtitle = headerView.findViewById(R.id.txt_grid_header_subtitle);
        ImageButton btnMoreAction = headerView.findViewById(R.id.btn_grid_header_more_action);

        ImageProperty maxImage = entry.getMaxImage();
        String imgSrc = maxImage == null ? null : maxImage.getSrc();
        Picasso.with(ServiceBrowseActivity.this)
                .load(imgSrc)
                .placeholder(imgPlaceHolder)
                .error(imgPlaceHolder)
                .into(imgArtWork);
        txtTitle.setText(entry.getTitle());
        // For example, a track count of 12 shows as "12 " followed by the tracks label.
        txtSubtitle.setText(entry.getTrackNo() + " " + getString(R.string.txt_playlist_tracks));
        btnMoreAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        btnMoreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupActions(entry);
            }
        });
        gridContent.addHeaderView(headerView, currentNode, false);
    }

    private void addAlbumHeader(final AlbumEntry entry) {
        // Album variant of the shared header; its subtitle puts the release date on a second line
        // under its label.
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.layout_gridview_header, gridContent, false);
        ImageView imgArtWork = headerView.findViewById(R.id.img_grid_header_artwork);
        TextView txtTitle = headerView.findViewById(R.id.txt_grid_header_title);
        TextView txtSubtitle = headerView.findViewById(R.id.txt_grid_header_subtitle);
        ImageButton btnMoreAction = headerView.findViewById(R.id.btn_grid_header_more_action);

        ImageProperty maxImage = entry.getMaxImage();
        String imgSrc = maxImage == null ? null : maxImage.getSrc();
        Picasso.with(ServiceBrowseActivity.this)
                .load(imgSrc)
                .placeholder(imgPlaceHolder)
                .error(imgPlaceHolder)
                .into(imgArtWork);
        txtTitle.setText(entry.getTitle());
        txtSubtitle.setText(getString(R.string.txt_release_date) + "\n" + entry.getReleaseDate());
        btnMoreAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        btnMoreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupActions(entry);
            }
        });
        gridContent.addHeaderView(headerView, currentNode, false);
    }

    private void initTabletView() {
        // Wires up the tablet-only previous, next and volume controls. onCreate calls it only when
        // the app reports a tablet.
        this.btnPlayNext = findViewById(R.id.btn_mini_next);
        this.btnPlayNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        this.btnPlayNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a program with skip data is playing, next goes through onProgramNext, so
                // the skip is checked and reported to the service. Otherwise the player moves on
                // by itself, and the loading bar appears only when next returns true.
                if (myApp.isPlayingProgram() && myApp.getProgramEntry().getSkipProperty() != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                    onProgramNext(myApp.getProgramEntry().getSkipProperty());
                } else {
                    if (playback.next(true, true) == true) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        this.btnPlayPrevious = findViewById(R.id.btn_mini_previous);
        this.btnPlayPrevious.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        this.btnPlayPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous is next with a false direction flag; the same loading bar rule applies.
                if (playback.next(false, true) == true) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
        });

        this.txtVolume = findViewById(R.id.txt_mini_volume);
        this.btnVolumeMinus = findViewById(R.id.btn_mini_volume_minus);
        this.btnVolumeMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The pressed flag is set on touch down and cleared on up or cancel; the
                    // long-press thread below polls it to know when to stop.
                    isVolumeMinusPressed = true;
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isVolumeMinusPressed = false;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        this.btnVolumeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single tap moves the volume one step down.
                changeVolume(true);
            }
        });
        this.btnVolumeMinus.setLongClickable(true);
        this.btnVolumeMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Repeats a volume step every 200 ms for as long as the button is held. The loop
                // reads the pressed flag that ACTION_UP or ACTION_CANCEL clears, and each step is
                // sent to the handler so changeVolume runs on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isVolumeMinusPressed) {
                            Message msg = handler.obtainMessage(MSG_CHANGE_VOLUME);
                            Bundle b = new Bundle();
                            b.putBoolean(MSG_BUNDLE_IS_VOLUME_DOWN, true);
                            msg.setData(b);
                            msg.sendToTarget();
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                // Returning true consumes the long click, so onClick adds no extra single step
                // when the button is released.
                return true;
            }
        });


        this.btnVolumePlus = findViewById(R.id.btn_mini_volume_plus);
        this.btnVolumePlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Mirrors the minus button: this flag drives the plus repeat loop.
                    isVolumePlusPressed = true;
                    v.setAlpha(0.2f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isVolumePlusPressed = false;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);
                }
                return false;
            }
        });
        this.btnVolumePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVolume(false);
            }
        });
        this.btnVolumePlus.setLongClickable(true);
        this.btnVolumePlus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same loop as the minus button with the direction set to up. One step is sent
                // every 200 ms while the button is held, about five per second.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isVolumePlusPressed) {
                            Message msg = handler.obtainMessage(MSG_CHANGE_VOLUME);
                            Bundle b = new Bundle();
                            b.putBoolean(MSG_BUNDLE_IS_VOLUME_DOWN, false);
                            msg.setData(b);
                            msg.sendToTarget();
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                return true;
            }
        });
        // disable play prev button, if in program
        if (myApp.isPlayingProgram()) {
            // Set once during setup; the 0.4 alpha marks the button as disabled.
            this.btnPlayPrevious.setEnabled(false);
            this.btnPlayPrevious.setAlpha(0.4f);
        }
    }

    private void changeVolume(boolean isVolumeDown) {
        // Moves one step from currentVolume and applies the result only inside the player's range.
        // With current volume 5 and a range of 0 to 10, a down step shows and sends 4. At 0, a
        // down step gives -1 and is dropped, so holding the button at a limit does nothing.
        int newValue = currentVolume;
        if (isVolumeDown) {
            newValue--;
        } else {
            newValue++;
        }
        if (newValue >= playback.getMinVolume() && newValue <= playback.getMaxVolume()) {
            updateCurrentVolume(newValue);
            playback.setVolume(newValue);
        }

    }

    private void updateCurrentVolume(int volume) {
        if (myApp.isTablet() == false) {
            return;
        }
        // Zero-padded to two digits: 7 shows as "vol 07" and 42 as "vol 42".
        txtVolume.setText(String.format("vol %02d", volume));
        currentVolume = volume;
    }

    private void onProgramNext(final SkipProperty skipProperty) {
        // Drops a skip request while one is still running; each callback below clears the flag.
        if (isProgramSkipping) {
            return;
        }
        isProgramSkipping = true;
        if (skipProperty.getAvailable() == 0) { // freemium account
            LogUtil.d(TAG, "request skip.status: " + skipProperty.getStatus());
            // With no skips available, the status URL is asked for a fresh count instead of
            // skipping. If the reply reports skips, the method calls itself again and now takes
            // the skip branch; otherwise a toast says skipping is unavailable.
            OkHttpManager.getResponse(skipProperty.getStatus(), UrlBuilder.getAuthHeaderMap(),
                    new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    isProgramSkipping = false;
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    // Logging keeps at most the first 64 characters: a 300-character body logs 64,
                    // while a 40-character body is logged whole. The response handlers below log
                    // the same way.
                    if (result.length() > 64) {
                        LogUtil.d(TAG, "response: " + result.substring(0, 64));
                    } else {
                        LogUtil.d(TAG, "response: " + result);
                    }
                    try {
                        JSONObject responseObject = new JSONObject(result);
                        // A reply without a numeric available field throws; the exception is
                        // caught and the count stays at 0, which leads to the toast below.
                        int available = responseObject.getInt("available");
                        skipProperty.setAvailable(available);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared before the recursive call, otherwise that call would return at its
                    // own guard.
                    isProgramSkipping = false;
                    if (skipProperty.getAvailable() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast(getApplicationContext(), R.string.toast_deezer_freemium_skip_unavailable);
                            }
                        });
                    } else {
                        onProgramNext(skipProperty);
                    }
                }
            });
        } else {
            // The local player moves on at once. The skip URL is then requested, and the available
            // count it returns is stored so the next press knows whether another skip is allowed.
            playback.next(true, true);
            LogUtil.d(TAG, "request skip.url: " + skipProperty.getUrl());
            OkHttpManager.getResponse(skipProperty.getUrl(), UrlBuilder.getAuthHeaderMap(),
                    new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.d(TAG, "request failed: " + skipProperty.getUrl());
                    isProgramSkipping = false;
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    if (result.length() > 64) {
                        LogUtil.d(TAG, "response: " + result.substring(0, 64));
                    } else {
                        LogUtil.d(TAG, "response: " + result);
                    }
                    try {
                        JSONObject responseObject = new JSONObject(result);
                        int available = responseObject.getInt("available");
                        skipProperty.setAvailable(available);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isProgramSkipping = false;
                }
            });
        }
    }

	private void onListItemClick(List<NormalEntry> list, int position) {
        // Serves both the grid data and the search rows; a null list does nothing.
        if (list == null) {
            return;
        }
		NormalEntry entry = list.get(position);
        String key = entry.getEntryID().getKey();
        // The clicked entry is cached under its key before any branch, so a child screen started
        // below can find it by that key.
        TreeCache.getInstance().putNode(key, entry);
        if (entry instanceof PlayableEntry) {
            PlayableEntry playableEntry = (PlayableEntry) entry;
            // Radio entries play regardless of availability; other playables must be available, or
            // a toast is shown.
            if ((playableEntry instanceof RadioEntry) || playableEntry.isAvailable()) {
                List<IPlayable> listing = new ArrayList<>();
                // The stored stream quality index, 1 if none is saved, is copied onto each track
                // as the playlist is built.
                int quality = PreferenceUtil.getInt(ServiceBrowseActivity.this, StreamQualityDialogFragment.KEY_QUALITY, 1);
                /** remove unavailable ones */
                int newPosition = 0;
                // Builds the playlist from every playable row, dropping unavailable tracks, and
                // finds where the clicked entry ends up. With rows [track A unavailable, track B,
                // track C clicked], the listing is [B, C] and newPosition is 1.
                for (int i = 0; i < list.size(); i++) {
                    NormalEntry normalEntry = list.get(i);
                    if (normalEntry instanceof IPlayable) {
                        if (normalEntry instanceof TrackEntry) {
                            // check availability of each track
                            if (((PlayableEntry) normalEntry).isAvailable()) {
                                listing.add((IPlayable) normalEntry);
                            }
                            // sync local sound quality
                            ((TrackEntry) normalEntry).setSoundQuality(SoundQuality.getQualityByIndex(quality));
                        } else {
                            listing.add((IPlayable) normalEntry);
                        }
                        if (normalEntry.getEntryID().getKey().equals(entry.getEntryID().getKey())) {
                            // get real position
                            newPosition = listing.size() - 1;
                        }
                    }
                }
                // The app playlist is replaced and pointed at the clicked item, program mode is
                // cleared, and the play service becomes the browse service, which the mini player
                // image then shows.
                myApp.getMyPlaylist().replace(listing);
                myApp.getMyPlaylist().setCurrentNo(newPosition);
                myApp.setIsPlayingProgram(false);
                myApp.setMyPlayService(myApp.getBrowseService());
                Intent intent = new Intent(this, PlaybackActivity.class);
                intent.putExtra(BUNDLE_KEY_IS_START_PLAYBACK, true);
                startActivity(intent);
            } else {
                ToastUtil.toast(getApplicationContext(), R.string.toast_track_unavailable);
            }
        } else {
            // An entry whose ID is logout logs out instead of browsing.
            if (entry.getEntryID().getID().equals("logout")) {
                logoutService(entry.getUrl());
            } else if (entry instanceof ProgramEntry) {
                ProgramEntry programEntry = (ProgramEntry) entry;
                playProgram(programEntry);
            } else {
                // The child screen gets the current listing as its parent and the clicked entry as
                // its node. Both must already be in TreeCache. Before the listing has loaded, this
                // screen's own node stands for it.
                browseVisible((contentAdapter == null ? currentNode : contentAdapter.getListingEntry()).getEntryID().getKey(), key);
            }
        }
	}

    private void browseVisible(String parentKey, String currentKey) {
        // Starts a new instance of this screen for the child; both keys must already be in
        // TreeCache.
        Intent intent = new Intent(this, ServiceBrowseActivity.class);
        intent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT, parentKey);
        intent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, currentKey);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void playProgram(final ProgramEntry entry) {
        // Fetches the program listing and plays it from the first entry. An error reply only hides
        // the loading bar, a login form opens LoginActivity, and a ProgramEntry becomes the new
        // playlist in program mode.
        LogUtil.d(TAG, "request program: " + entry.getUrl());
        this.loadingBar.setVisibility(View.VISIBLE);
        OkHttpManager.getResponse(entry.getUrl(), UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof ErrorEntry) {
                    LogUtil.e(TAG, ((ErrorEntry) baseEntry).getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (baseEntry instanceof LoginFormEntry) {
                    final LoginFormEntry loginFormEntry = (LoginFormEntry) baseEntry;
                    TreeCache.getInstance().putNode(loginFormEntry.getEntryID().getKey(), loginFormEntry);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogin(loginFormEntry);
                        }
                    });
                } else if (baseEntry instanceof ProgramEntry) {
                    final ProgramEntry newEntry = (ProgramEntry) baseEntry;
                    // The program is cached by key, and its list is filtered as in
                    // onListItemClick: unavailable tracks are dropped and each track gets the
                    // stored quality.
                    TreeCache.getInstance().putNode(newEntry.getEntryID().getKey(), newEntry);
                    List<IPlayable> listing = new ArrayList<>();
                    List<NormalEntry> filteredList = newEntry.getList();
                    int quality = PreferenceUtil.getInt(ServiceBrowseActivity.this, StreamQualityDialogFragment.KEY_QUALITY, 1);
                    /** remove unavailable ones */
                    for (int i = 0; i < filteredList.size(); i++) {
                        NormalEntry normalEntry = filteredList.get(i);
                        if (normalEntry instanceof IPlayable) {
                            if (normalEntry instanceof TrackEntry) {
                                // check availability of each track
                                if (((PlayableEntry) normalEntry).isAvailable()) {
                                    listing.add((IPlayable) normalEntry);
                                }
                                // sync local sound quality
                                ((TrackEntry) normalEntry).setSoundQuality(SoundQuality.getQualityByIndex(quality));
                            } else {
                                listing.add((IPlayable) normalEntry);
                            }
                        }
                    }
                    // With nothing playable the playlist is left as it was, and only a toast is
                    // shown.
                    if (listing.size() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast(getApplicationContext(), R.string.toast_no_contents_are_available);
                                loadingBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    } else {
                        myApp.getMyPlaylist().replace(listing);
                        myApp.getMyPlaylist().setCurrentNo(0);
                        // Unlike a normal item click, a program starts at index 0 with the default
                        // shuffle. The ProgramEntry is kept so the next button can read its skip
                        // data.
                        myApp.getMyPlaylist().setPlayShuffle(PlayShuffle.getDefault());
                        myApp.setIsPlayingProgram(true);
                        myApp.setProgramEntry(newEntry);
                        myApp.setMyPlayService(myApp.getBrowseService());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.INVISIBLE);
                                Intent reloadIntent = new Intent(ServiceBrowseActivity.this, PlaybackActivity.class);
                                reloadIntent.putExtra(BUNDLE_KEY_IS_START_PLAYBACK, true);
                                startActivity(reloadIntent);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Marker row for a category title in search results; the adapter and the click listener tell
     * it apart only by its class. It reuses the category's entry ID and URL, so tapping it loads
     * the whole category.
     */
    class CustomHeaderEntry extends CustomEntry {
        public CustomHeaderEntry(EntryID entryID, String title, String url) {
            super(entryID, title, url);
        }
    }

    /**
     * Marker row for the show-more link under a clipped category. Its entry ID names the category
     * that expand opens.
     */
    class CustomFooterEntry extends CustomEntry {
        public CustomFooterEntry(EntryID entryID, String title, String url) {
            super(entryID, title, url);
        }
    }

    class SearchResultAdapter extends BaseAdapter {

        /**
         * The whole search response, kept so isResultEmpty and expand can look at it again.
         * listing holds the flattened rows the list shows.
         */
        private ListingEntry searchEntry;

        private List<NormalEntry> listing = new ArrayList<>();

        /**
         * Per-category buckets. setData and expand join them in the fixed order artists, albums,
         * tracks, playlists, whatever order the response uses.
         */
        private List<NormalEntry> radios = new ArrayList<>();
        private List<NormalEntry> artists = new ArrayList<>();
        private List<NormalEntry> albums = new ArrayList<>();
        private List<NormalEntry> tracks = new ArrayList<>();
        private List<NormalEntry> playlists = new ArrayList<>();

        private Context context;
        private LayoutInflater inflater;

        SearchResultAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        NormalEntry getEntry(int position) {
            return listing.get(position);
        }

        List<NormalEntry> getData() {
            return listing;
        }

        boolean isResultEmpty() {
            // No search yet counts as empty.
            if (searchEntry == null) {
                return true;
            }
            // For the service tested first, a result is non-empty when any playable sits directly
            // in the response. For other services the response holds one ListingEntry per
            // category, and any category with at least one item makes the result non-empty.
            if (myApp.getBrowseService().equals(AirableServices.TUNEIN)) {
                for (NormalEntry normalEntry : searchEntry.getList()) {
                    if (normalEntry instanceof PlayableEntry) {
                        return false;
                    }
                }
            } else {
                for (NormalEntry normalEntry : searchEntry.getList()) {
                    if (normalEntry instanceof ListingEntry) {
                        if (((ListingEntry) normalEntry).getList().size() > 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        void setData(ListingEntry entry) {
            // All lists are cleared first, so a null or empty entry leaves no rows.
            this.searchEntry = entry;
            listing.clear();
            radios.clear();
            artists.clear();
            albums.clear();
            tracks.clear();
            playlists.clear();
            if (entry == null || entry.getList().size() == 0) {
                notifyDataSetChanged();
                return;
            }
            // The service tested here gets one header row followed by every playable in the
            // response; the header carries the response URL.
            if (myApp.getBrowseService().equals(AirableServices.TUNEIN)) {
                // tunein
                listing.add(new CustomHeaderEntry(entry.getEntryID(),
                        context.getString(R.string.search_result_radio_stations), entry.getUrl()));
                for (NormalEntry normalEntry : entry.getList()) {
                    if (normalEntry instanceof PlayableEntry) {
                        listing.add(normalEntry);
                    }
                }
            } else {
                for (NormalEntry normalEntry : entry.getList()) {
                    if (normalEntry instanceof ListingEntry) {
                        // The category is found by keyword in the entry ID, checked in this order,
                        // so an ID containing both playlist and track would go to playlists. IDs
                        // with none of the four keywords are skipped.
                        String entryId = normalEntry.getEntryID().getID();
                        List<NormalEntry> listingEntry;
                        String headerTitle;
                        if (entryId.contains("playlist")) {  // search.playlist
                            listingEntry = playlists;
                            headerTitle = context.getResources().getString(R.string.search_result_playlists);
                        } else if (entryId.contains("album")) {  // search.album
                            listingEntry = albums;
                            headerTitle = context.getResources().getString(R.string.search_result_albums);
                        } else if (entryId.contains("artist")) {  // search.artist
                            listingEntry = artists;
                            headerTitle = context.getResources().getString(R.string.search_result_artists);
                        } else if (entryId.contains("track")) { // search.track
                            listingEntry = tracks;
                            headerTitle = context.getResources().getString(R.string.search_result_tracks);
                        } else {
                            // Unmatched keyword means no items.
                            continue;
                        }
                        listingEntry.add(new CustomHeaderEntry(normalEntry.getEntryID(), headerTitle, normalEntry.getUrl()));
                        // At most three items per category are shown. A category with 5 items
                        // becomes header, 3 items and a footer; one with 2 items becomes header
                        // and 2 items with no footer.
                        int maxSize = 3;
                        int size = ((ListingEntry) normalEntry).getList().size() <= maxSize ? ((ListingEntry) normalEntry).getList().size() : maxSize;
                        // show maximum 3 items, rest are clipped by footer.
                        for (int i = 0; i < size; i++) {
                            listingEntry.add(((ListingEntry) normalEntry).getList().get(i));
                        }
                        if (size < ((ListingEntry) normalEntry).getList().size()) {
                            listingEntry.add(new CustomFooterEntry(normalEntry.getEntryID(), context.getString(R.string.search_result_show_more), normalEntry.getUrl()));
                        }
                    }
                }
                listing.addAll(artists);
                listing.addAll(albums);
                listing.addAll(tracks);
                listing.addAll(playlists);
            }
            notifyDataSetChanged();
        }

        void expand(String itemId) {
            // Rebuilds the rows from the buckets. Only the category whose ID equals itemId is
            // replaced by its header and all its items; other categories keep the clipped rows
            // from setData.
            this.listing.clear();
            // find the header
            for (NormalEntry normalEntry : searchEntry.getList()) {
                if (normalEntry instanceof ListingEntry) {
                    List<NormalEntry> listingEntry;
                    String headerTitle;
                    String entryId = normalEntry.getEntryID().getID();
                    if (entryId.contains("playlist")) {  // search.playlist
                        listingEntry = playlists;
                        headerTitle = context.getResources().getString(R.string.search_result_playlists);
                    } else if (entryId.contains("album")) {  // search.album
                        listingEntry = albums;
                        headerTitle = context.getResources().getString(R.string.search_result_albums);
                    } else if (entryId.contains("artist")) {  // search.artist
                        listingEntry = artists;
                        headerTitle = context.getResources().getString(R.string.search_result_artists);
                    } else if (entryId.contains("track")) { // search.track
                        listingEntry = tracks;
                        headerTitle = context.getResources().getString(R.string.search_result_tracks);
                    } else {
                        // Unmatched keyword means no items.
                        continue;
                    }
                    // The footer passes its category's ID, so this match picks exactly that
                    // bucket.
                    if (entryId.equals(itemId)) {
                        listingEntry.clear();
                        listingEntry.add(new CustomHeaderEntry(normalEntry.getEntryID(), headerTitle, normalEntry.getUrl()));
                        listingEntry.addAll(((ListingEntry) normalEntry).getList());
                    }
                }
            }
            listing.addAll(artists);
            listing.addAll(albums);
            listing.addAll(tracks);
            listing.addAll(playlists);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listing.size();
        }

        @Override
        public Object getItem(int position) {
            return listing.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each position
            // gets the layout for its kind: header, footer or child.
            NormalEntry normalEntry = listing.get(position);
            ChildViewHolder holder;
            if (normalEntry instanceof CustomHeaderEntry) {
                convertView = inflater.inflate(R.layout.list_header_content, parent, false);
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(convertView);
                headerViewHolder.txtHeaderTitle.setText(normalEntry.getTitle());
            } else if (normalEntry instanceof CustomFooterEntry) {
                convertView = inflater.inflate(R.layout.list_footer_content, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.list_child_content, parent, false);
                holder = new ChildViewHolder(convertView);
                // The service type in the entry ID selects the small corner mark; an unknown type
                // leaves the layout's default image.
                switch (normalEntry.getEntryID().getServiceType()) {
                    case "airable":
                        holder.imgChildCornerMark.setImageResource(R.mipmap.tunein_small);
                        break;
                    case "deezer":
                        holder.imgChildCornerMark.setImageResource(R.mipmap.deezer_small);
                        break;
                    case "tidal":
                        holder.imgChildCornerMark.setImageResource(R.mipmap.tidal_small);
                        break;
                    case "qobuz":
                        holder.imgChildCornerMark.setImageResource(R.mipmap.qobuz_small);
                        break;
                    default:
                        break;
                }
                holder.txtChildTitle.setText(normalEntry.getTitle());
                // Albums and tracks show their artist as the subtitle; other rows hide it.
                if (normalEntry instanceof AlbumEntry) {
                    AlbumEntry albumEntry = (AlbumEntry) normalEntry;
                    holder.txtChildSubtitle.setVisibility(View.VISIBLE);
                    holder.txtChildSubtitle.setText(albumEntry.getArtistTitle());
                } else if (normalEntry instanceof TrackEntry) {
                    TrackEntry trackEntry = (TrackEntry) normalEntry;
                    holder.txtChildSubtitle.setVisibility(View.VISIBLE);
                    holder.txtChildSubtitle.setText(trackEntry.getArtistTitle());
                } else {
                    holder.txtChildSubtitle.setVisibility(View.GONE);
                    holder.txtChildSubtitle.setText("");
                }
                if (normalEntry instanceof IImagesContainer) {
                    ImageProperty maxImage = ((IImagesContainer) normalEntry).getMaxImage();
                    String imgSrc = maxImage == null ? null : maxImage.getSrc();
                    Picasso.with(context)
                            .load(imgSrc)
                            .placeholder(imgPlaceHolder)
                            .error(imgPlaceHolder)
                            .into(holder.imgChildAlbumArt);
                } else {
                    holder.imgChildAlbumArt.setImageResource(imgPlaceHolder);
                }
            }
            return convertView;
        }

        class HeaderViewHolder {
            TextView txtHeaderTitle;
            HeaderViewHolder(View view) {
                this.txtHeaderTitle = view.findViewById(R.id.txt_header_title);
            }
        }

        class FooterViewHolder {
            TextView txtFooterTitle;
            FooterViewHolder(View view) {
                this.txtFooterTitle = view.findViewById(R.id.txt_footer_title);
            }
        }

        class ChildViewHolder {
            ImageView imgChildAlbumArt;
            ImageView imgChildCornerMark;
            TextView txtChildTitle;
            TextView txtChildSubtitle;
            ChildViewHolder(View view) {
                this.imgChildAlbumArt = view.findViewById(R.id.img_child_albumart);
                this.imgChildCornerMark = view.findViewById(R.id.img_child_corner_mark);
                this.txtChildTitle = view.findViewById(R.id.txt_child_title);
                this.txtChildSubtitle = view.findViewById(R.id.txt_child_subtitle);
            }
        }
    }

    private synchronized void loadNextPage() {
        // synchronized and the flag together keep at most one next-page request in flight; the
        // callbacks clear the flag.
        if (isLoadingNextPage) {
            return;
        }
        // Pages are appended to the listing the current adapter holds. With no pagination or an
        // empty next link there is nothing more to load, and no request is sent.
        final ListingEntry listingEntry = contentAdapter.getListingEntry();
        Pagination pagination = listingEntry.getPagination();
        if (pagination == null || TextUtils.isEmpty(pagination.getNext())) {
            return;
        }
        isLoadingNextPage = true;
        OkHttpManager.getResponse(pagination.getNext(), UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoadingNextPage = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared as soon as any response arrives, before parsing, so a bad page does not
                // block later ones.
                isLoadingNextPage = false;
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // An error page is ignored; scrolling again retries the same next link.
                if (baseEntry instanceof ErrorEntry) {
                    return;
                } else if (baseEntry instanceof LoginFormEntry) {
                    final LoginFormEntry loginFormEntry = (LoginFormEntry) baseEntry;
                    /**
                     * Store current node into cache in order to render it for the next session.
                     */
                    TreeCache.getInstance().putNode(loginFormEntry.getEntryID().getKey(), loginFormEntry);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogin(loginFormEntry);
                        }
                    });
                } else if (baseEntry instanceof ListingEntry) {
                    ListingEntry entry = (ListingEntry) baseEntry;
                    // New items are added to the existing ListingEntry and its pagination is
                    // replaced, so the next call follows the new next link; setData then reads the
                    // grown list again.
                    listingEntry.addAll(entry.getList());
                    listingEntry.setPagination(entry.getPagination());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                            contentAdapter.setData(listingEntry);
                        }
                    });
                }
            }
        });
    }

    private void searchFor(String keyword) {
        // Clears old results and shows the panel with the loading bar before any reply arrives.
        this.loadingBar.setVisibility(View.VISIBLE);
        searchResultAdapter.setData(null);
        this.txtResultNotFound.setVisibility(View.INVISIBLE);
        listSearchResult.setVisibility(View.VISIBLE);
        layoutSearchResult.setVisibility(View.VISIBLE);
        // search with each search form of the browsed service
        Iterator<Map.Entry<String, FormEntry>> iterator = TreeCache.getInstance().getSearchNodes().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FormEntry> entry = iterator.next();
            if (!entry.getKey().equals(myApp.getBrowseService().toString())) {
                continue;
            }
            /** search for all */
            Map<String, String> fields = new HashMap<>();
            // Text fields get the keyword and select fields the value all; fields of other types
            // are not sent.
            for (FieldEntry fieldEntry : entry.getValue().getFields()) {
                String type = fieldEntry.getType();
                if (type.equalsIgnoreCase(FieldEntry.TYPE_TEXT)) {
                    fields.put(fieldEntry.getEntryID().getID(), keyword);
                } else if (type.equalsIgnoreCase(FieldEntry.TYPE_SELECT)) {
                    fields.put(fieldEntry.getEntryID().getID(), "all");
                }
            }

            OkHttpManager.getResponse(entry.getValue().getUrl(), UrlBuilder.getAuthHeaderMap(), fields,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            if (result.length() > 64) {
                                LogUtil.d(TAG, "response: " + result.substring(0, 64));
                            } else {
                                LogUtil.d(TAG, "response: " + result);
                            }
                            final BaseEntry baseEntry;
                            try {
                                baseEntry = TreeJsonParser.parse(result, parentNode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Only a ListingEntry reply changes the panel.
                            if (baseEntry instanceof ListingEntry) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingBar.setVisibility(View.INVISIBLE);
                                        searchResultAdapter.setData((ListingEntry) baseEntry);
                                        // The not-found text and the list swap visibility
                                        // according to isResultEmpty.
                                        if (searchResultAdapter.isResultEmpty()) {
                                            txtResultNotFound.setVisibility(View.VISIBLE);
                                            listSearchResult.setVisibility(View.INVISIBLE);
                                        } else {
                                            txtResultNotFound.setVisibility(View.INVISIBLE);
                                            listSearchResult.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    private void logoutService(String url) {
        // Calls the logout URL taken from an entry, then goes back.
        loadingBar.setVisibility(View.VISIBLE);
        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        if (result.length() > 64) {
                            LogUtil.d(TAG, "response: " + result.substring(0, 64));
                        } else {
                            LogUtil.d(TAG, "response: " + result);
                        }
                        // if the logout service is the same one as the play service
                        if (myApp.getBrowseService().equals(myApp.getMyPlayService())) {
                            // reset myPlayback
                            myApp.resetMyPlayback();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.INVISIBLE);
                                // Going back runs through onBackPressed, so if the search panel is
                                // open this only closes it.
                                onBackPressed();
                            }
                        });
                    }
                });
    }

    private void browseUrl(final boolean canRetry, final String url) {
        // canRetry is true on a first call and false on the call made after a token refresh, so an
        // error triggers at most one refresh and retry per load.
        LogUtil.d(TAG, "request: " + url);
        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // On an error reply, retryBrowseUrl fetches a new access token and loads the same
                // URL once more.
                if (baseEntry instanceof ErrorEntry) {
                    retryBrowseUrl(canRetry, url);
                } else if (baseEntry instanceof LoginFormEntry) {
                    final LoginFormEntry loginFormEntry = (LoginFormEntry) baseEntry;
                    /**
                     * Store current node into cache in order to render it for the next session.
                     */
                    TreeCache.getInstance().putNode(loginFormEntry.getEntryID().getKey(), loginFormEntry);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogin(loginFormEntry);
                        }
                    });
                } else if (baseEntry instanceof ListingEntry) {
                    final ListingEntry listingEntry = (ListingEntry) baseEntry;
                    /**
                     * Store current node into cache in order to render it for the next session.
                     */
                    TreeCache.getInstance().putNode(listingEntry.getEntryID().getKey(), listingEntry);
                    // The service's index listing carries a search entry. getSearchEntry takes it
                    // out of the list before the UI thread shows it and fetches the search form
                    // that searchFor uses.
                    if (listingEntry.getEntryID().getID().equals("index")) {
                        getSearchEntry(myApp.getBrowseService().toString(), listingEntry);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                            // currentNode is replaced before addGridHeader, so the header matches
                            // the loaded listing.
                            currentNode = listingEntry;
                            addGridHeader();
                            // An empty listing is announced by a toast, and the grid keeps what it
                            // showed before.
                            if (listingEntry.getList().size() == 0) {
                                ToastUtil.toast(getApplicationContext(), R.string.toast_no_contents_are_available);
                                return;
                            }
                            NormalEntry firstEntry = listingEntry.getList().get(0);
                            // The first item picks the layout: albums, artists and playlists get
                            // an auto-fit grid of tiles, anything else a single-column list. A new
                            // adapter is created on every load.
                            if ((firstEntry instanceof AlbumEntry)
                                    || (firstEntry instanceof ArtistEntry)
                                    || (firstEntry instanceof PlaylistEntry)) {
                                contentAdapter = new GridAdapter(ServiceBrowseActivity.this);
                                gridContent.setNumColumns(GridView.AUTO_FIT);
                                gridContent.setAdapter(contentAdapter);
                            } else {
                                contentAdapter = new ListAdapter(ServiceBrowseActivity.this);
                                gridContent.setNumColumns(1);
                                gridContent.setAdapter(contentAdapter);
                            }
                            contentAdapter.setData(listingEntry);
                            gridContent.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Messages are checked separately. A login error is shown as a toast, and an oauth
                // notice shows its text and opens the authorization page in WebActivity.
                if (baseEntry instanceof MessageEntry) {
                    runOnUiThread(() -> {
                        MessageEntry entry = (MessageEntry) baseEntry;
                        if ("login".equals(entry.getEntryID().getID())
                                && "error".equals(entry.getType())) {
                            ToastUtil.toast(ServiceBrowseActivity.this, entry.getDescription());
                        }
                        if ("oauth".equals(entry.getEntryID().getID())
                                && "notice".equals(entry.getType())) {
                            // OAuth authorization
                            ToastUtil.toast(ServiceBrowseActivity.this, entry.getDescription());
                            jumpToWeb(entry.getUrl(), "Login | Tidal");

                        }
                    });
                }
            }
        });
    }

    private void jumpToWeb(String url, String title) {
        // Opens the page with LOGIN_REQUEST_CODE, so onActivityResult handles its return the same
        // way as the login screen's.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivityForResult(intent, ServiceBrowseActivity.LOGIN_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void getSearchEntry(final String keyword, ListingEntry listingEntry) {
        // keyword is the browse service name, the same key searchFor looks up later.
        NormalEntry searchEntry = null;
        for (NormalEntry entry : listingEntry.getList()) {
            if (entry.getEntryID().getID().equals("search")) {
                searchEntry = entry;
                break;
            }
        }
        if (searchEntry == null) {
            return;
        }
        // Removed before the request, so the search item never appears as a row. The form it leads
        // to is cached only when the reply parses as a FormEntry.
        listingEntry.getList().remove(searchEntry);
        OkHttpManager.getResponse(searchEntry.getUrl(), UrlBuilder.getAuthHeaderMap(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        if (result.length() > 64) {
                            LogUtil.d(TAG, "response: " + result.substring(0, 64));
                        } else {
                            LogUtil.d(TAG, "response: " + result);
                        }
                        final BaseEntry baseEntry;
                        try {
                            baseEntry = TreeJsonParser.parse(result, parentNode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        if (baseEntry instanceof FormEntry) {
                            TreeCache.getInstance().putSearchNode(keyword, (FormEntry) baseEntry);
                        }
                    }
                });
    }

    private void showLogin(LoginFormEntry loginFormEntry) {
        // The form is passed by cache key, so the caller must have put it into TreeCache.
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(BUNDLE_KEY_PARENT, parentNode.getEntryID().getKey());
        intent.putExtra(BUNDLE_KEY_LOGIN_FORM_ENTRY, loginFormEntry.getEntryID().getKey());
        startActivityForResult(intent, ServiceBrowseActivity.LOGIN_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void retryBrowseUrl(final boolean canRetry, final String retryUrl) {
        // Without canRetry the error is dropped.
        if (!canRetry) {
            return;
        }
        // The token request is sent without the auth header map that the other requests add.
        String url = UrlBuilder.getTokenRetrieveUrl();
        OkHttpManager.getResponse(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // the token response holds credentials, so only its length is logged
                Log.d(TAG, "token response length: " + result.length());
                final BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(result, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (entry instanceof ErrorEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.toast(getApplicationContext(), "Authentication Error");
                        }
                    });
                } else if (entry instanceof AccessTokenEntry) {
                    // The new token is stored before the retry, and the retry runs with canRetry
                    // false, so a second error ends the cycle.
                    UrlBuilder.refreshAccessToken((AccessTokenEntry) entry);
                    browseUrl(false, retryUrl);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, or a key that does not resolve to a ListingEntry, leaves the screen
        // through onBackPressed.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == LOGIN_RESULT_CODE) {
            if (data == null) {
                onBackPressed();
                return;
            }
            String resultEntryKey = data.getStringExtra(BUNDLE_KEY_LOGIN_RESULT_ENTRY);
            NormalEntry resultEntry = TreeCache.getInstance().getNode(resultEntryKey);
            if (resultEntry == null || !(resultEntry instanceof ListingEntry)) {
                onBackPressed();
                return;
            }
            loadingBar.setVisibility(View.INVISIBLE);
            ListingEntry listingEntry = (ListingEntry) resultEntry;
            // Login results are always shown in a single-column list, whatever the items are.
            contentAdapter = new ListAdapter(this);
            gridContent.setNumColumns(1);
            gridContent.setAdapter(contentAdapter);
            contentAdapter.setData(listingEntry);
            gridContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // close SearchResultLayout first
        if (this.layoutSearchResult.getVisibility() == View.VISIBLE) {
            this.layoutSearchResult.setVisibility(View.INVISIBLE);
            return;
        }
        // second, clean SearchText
        if(!editSearch.getText().toString().isEmpty()) {
            editSearch.setText("");
            editSearch.clearFocus();
            searchResultAdapter.setData(null);
            txtResultNotFound.setVisibility(View.VISIBLE);
            listSearchResult.setVisibility(View.INVISIBLE);
            layoutSearchResult.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            browseUrl(true, requestUrl);
            return;
        }
        // last, back to previous level
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void OnFailure(String error) {

    }

    @Override
    public void OnSetURI(IPlayable playable) {
        // Playback callbacks only post to the handler, which runs on the main thread, so the views
        // are touched only there.
        handler.obtainMessage(PlaybackListenerHandler.MSG_METAINFO_UPDATED, playable).sendToTarget();
    }

    @Override
    public void OnSetNextURI(IPlayable playable) {

    }

    @Override
    public void OnSwitching(IPlayable playable) {
        handler.obtainMessage(PlaybackListenerHandler.MSG_METAINFO_UPDATED, playable).sendToTarget();
    }

    @Override
    public void OnPlaying() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_PLAYING);
    }

    @Override
    public void OnPaused() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_PAUSED);
    }

    @Override
    public void OnStopped() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_STOPPED);
    }

    @Override
    public void OnStuck() {
    }

    @Override
    public void OnCompletion() {
        handler.sendEmptyMessage(PlaybackListenerHandler.MSG_COMPLETION);
    }

    @Override
    public void OnPositionChanged(long elapsed, long duration) {
    }

    @Override
    public void OnVolumeChanged(int volume) {
        // The new volume travels in arg1.
        handler.obtainMessage(PlaybackListenerHandler.MSG_VOLUME_CHANGED, volume, 0).sendToTarget();
    }

    @Override
    public void OnOverridden() {
    }

    @Override
    public void OnMetadataChanged(IPlayable playable) {
        handler.obtainMessage(PlaybackListenerHandler.MSG_METADATA_CHANGED, playable).sendToTarget();
    }

    private void popupActions(final NormalEntry normalEntry) {
        // Collects the actions for one entry: a description item when the entry has one,
        // go-to-artist for albums and tracks that have an artist, then any playlist add, remove or
        // delete action, then the favorites action. The dialog is built from whatever was
        // collected.
        List<ActionItem> actions = new ArrayList<>();
        if (normalEntry instanceof AlbumEntry) {
            final AlbumEntry entry = (AlbumEntry) normalEntry;
            if (!TextUtils.isEmpty(entry.getDescription())) {
                actions.add(new ActionItem(getString(R.string.txt_description_action), entry.getDescription(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        descriptionAction(data);
                    }
                }));
            }
            if (entry.getArtist() != null) {
                final AlbumArtistEntry artistEntry = entry.getArtist();
                actions.add(new ActionItem(getString(R.string.txt_go_to_artist), "",
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        // The artist is cached and opened as a child of the listing currently in
                        // the grid.
                        String parentKey = contentAdapter.getListingEntry().getEntryID().getKey();
                        String resultKey = artistEntry.getEntryID().getKey();
                        TreeCache.getInstance().putNode(resultKey, artistEntry);
                        browseVisible(parentKey, resultKey);
                    }
                }));
            }
        }
        if (normalEntry instanceof TrackEntry) {
            final TrackEntry entry = (TrackEntry) normalEntry;
            if (!TextUtils.isEmpty(entry.getDescription())) {
                actions.add(new ActionItem(getString(R.string.txt_description_action), entry.getDescription(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        descriptionAction(data);
                    }
                }));
            }
            if (entry.getArtistEntry() != null) {
                final TrackArtistEntry artistEntry = entry.getArtistEntry();
                actions.add(new ActionItem(getString(R.string.txt_go_to_artist), "",
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        String parentKey = contentAdapter.getListingEntry().getEntryID().getKey();
                        String resultKey = artistEntry.getEntryID().getKey();
                        TreeCache.getInstance().putNode(resultKey, artistEntry);
                        browseVisible(parentKey, resultKey);
                    }
                }));
            }
        }
        if (normalEntry instanceof PlaylistEntry) {
            final PlaylistEntry entry = (PlaylistEntry) normalEntry;
            if (!TextUtils.isEmpty(entry.getDescription())) {
                actions.add(new ActionItem(getString(R.string.txt_description_action), entry.getDescription(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        descriptionAction(data);
                    }
                }));
            }
        }
        if (normalEntry instanceof ArtistEntry) {
            final ArtistEntry entry = (ArtistEntry) normalEntry;
            if (!TextUtils.isEmpty(entry.getDescription())) {
                actions.add(new ActionItem(getString(R.string.txt_description_action), entry.getDescription(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        dialog.dismiss();
                        descriptionAction(data);
                    }
                }));
            }
        }
        if (normalEntry instanceof IPlaylistAction) {
            IPlaylistAction entryAction = (IPlaylistAction) normalEntry;
            final ActionEntry addPlayListAction = entryAction.getAddPlaylistAction();
            final ActionEntry removePlayListAction = entryAction.getRemovePlaylistAction();
            final ActionEntry deletePlayListAction = entryAction.getDeletePlaylistAction();
            if (addPlayListAction != null) {
                actions.add(new ActionItem(addPlayListAction.getTitle(), addPlayListAction.getUrl(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        // The action URL arrives as data; inserting first asks the server which
                        // playlist to use.
                        playlistInsertAction(dialog, normalEntry, data);
                    }
                }));
            }
            if (removePlayListAction != null) {
                actions.add(new ActionItem(removePlayListAction.getTitle(), removePlayListAction.getUrl(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        playlistRemoveAction(dialog, normalEntry, data);
                    }
                }));
            }
            if (deletePlayListAction != null) {
                actions.add(new ActionItem(deletePlayListAction.getTitle(), deletePlayListAction.getUrl(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        playlistDeleteAction(dialog, normalEntry, data);
                    }
                }));
            }
        }
        if (normalEntry instanceof IFavoritesAction) {
            IFavoritesAction entryAction = (IFavoritesAction) normalEntry;
            final ActionEntry favoritesAction = entryAction.getFavoritesAction();
            if (favoritesAction != null) {
                actions.add(new ActionItem(favoritesAction.getTitle(), favoritesAction.getUrl(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        favoriteAction(dialog, normalEntry, data);
                    }
                }));
            }
        }
        // When an item is tapped, its listener receives that item's data string, here a
        // description or a URL.
        ActionsDialogFragment actionsDialogFragment = new ActionsDialogFragment();
        actionsDialogFragment.setActions(actions);
        actionsDialogFragment.show(getSupportFragmentManager(), "ActionsDialogFragment");
    }

    private void descriptionAction(String description) {
        DescriptionDialogFragment descriptionDialogFragment = new DescriptionDialogFragment();
        descriptionDialogFragment.setContent(description);
        descriptionDialogFragment.show(getSupportFragmentManager(), "DescriptionDialogFragment");
    }

    private void favoriteAction(final DialogFragment parent, final NormalEntry normalEntry, String url) {
        // First calls the favorites toggle URL. A message reply leads on to updateFavoriteAction;
        // any other reply just closes the dialog.
        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof MessageEntry) {
                    updateFavoriteAction(parent, normalEntry, (MessageEntry) baseEntry);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parent.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void updateFavoriteAction(final DialogFragment optionsDialogFragment, final NormalEntry normalEntry, final MessageEntry messageEntry) {
        // Fetches the entry again to learn its new favorites action.
        OkHttpManager.getResponse(normalEntry.getUrl(), UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof IFavoritesAction) {
                    IFavoritesAction favoritesEntry = (IFavoritesAction) normalEntry;
                    // isActionAdd is read before the update, so it describes what was just done.
                    // After an add the row stays. After a removal, the row is taken out of the
                    // grid only on a favorites listing or one whose ID starts with my. or library.
                    final boolean actionAdd = favoritesEntry.getFavoritesAction().isActionAdd();
                    favoritesEntry.updateFavoritesAction(((IFavoritesAction) baseEntry).getFavoritesAction());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optionsDialogFragment.dismiss();
                            ToastUtil.toast(getApplicationContext(), messageEntry.getDescription());
                            if (actionAdd) {
                                return;
                            }
                            if (currentNode.getEntryID().getID().equals("favorites")
                                    || currentNode.getEntryID().getID().startsWith("my.")
                                    || currentNode.getEntryID().getID().startsWith("library.")) {
                                contentAdapter.removeEntry(normalEntry);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optionsDialogFragment.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void playlistInsertAction(final DialogFragment actionsDialogFragment, final NormalEntry normalEntry, String insertUrl) {
        // Asks the insert URL for the form that lists target playlists; a FormEntry reply closes
        // this dialog and opens the chooser.
        OkHttpManager.getResponse(insertUrl, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof FormEntry) {
                    final FormEntry formEntry = (FormEntry) baseEntry;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionsDialogFragment.dismiss();
                            playlistChooseAction(normalEntry, formEntry);
                        }
                    });
                }
            }
        });
    }

    private void playlistChooseAction(NormalEntry normalEntry, FormEntry formEntry) {
        // Without a select field there is nothing to choose, so nothing is shown.
        FieldEntry fieldEntry = formEntry.getField(FieldEntry.TYPE_SELECT);
        if (fieldEntry == null) {
            return;
        }
        // create the keyValuePairs part of url string.
        StringBuilder keyValuePairs = new StringBuilder();
        // Every non-select field goes into a suffix of &id=value pairs, with values URL-encoded as
        // UTF-8. A null value gives an empty value, as in &id=.
        for (FieldEntry entry : formEntry.getFields()) {
            if (entry.getType().equals(FieldEntry.TYPE_SELECT)) {
                continue;
            }
            keyValuePairs.append("&" + entry.getEntryID().getID() + "=");
            if (entry.getValue() != null) {
                try {
                    keyValuePairs.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        List<ActionItem> actions = new ArrayList<>();
        Iterator<Map.Entry<String, String>> optionsIterator = fieldEntry.getOptions().entrySet().iterator();
        while (optionsIterator.hasNext()) {
            Map.Entry<String, String> option = optionsIterator.next();
            // Each option gets its own URL: the form URL, ?, the select field ID, =, the option
            // key, then the shared suffix. For select field sel, option key 7 and one other field
            // a with value b, the URL ends in ?sel=7&a=b.
            StringBuilder chooseUrl = new StringBuilder(formEntry.getUrl());
            chooseUrl.append("?");
            chooseUrl.append(fieldEntry.getEntryID().getID());
            chooseUrl.append("=");
            chooseUrl.append(option.getKey());
            chooseUrl.append(keyValuePairs);
            // The new-playlist option goes to the top with a plus prefix and leads to playlist
            // creation; other options insert into an existing playlist.
            if (option.getKey().equals(FieldEntry.OPTION_NEW)) {
                actions.add(0, new ActionItem(" + " + option.getValue(), chooseUrl.toString(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        playlistInsertNewAction(dialog, data);
                    }
                }));
            } else {
                actions.add(new ActionItem(option.getValue(), chooseUrl.toString(),
                        new ActionItem.ActionItemListener() {
                    @Override
                    public void onClick(DialogFragment dialog, String data) {
                        playlistInsertExistAction(dialog, data);
                    }
                }));
            }
        }
        ActionsDialogFragment actionsDialogFragment = new ActionsDialogFragment();
        actionsDialogFragment.setActions(actions);
        actionsDialogFragment.show(getSupportFragmentManager(), "ActionsDialogFragment");
    }

    private void playlistInsertExistAction(final DialogFragment actionsDialogFragment, String data) {
        // A message reply closes the chooser and shows the server's text.
        OkHttpManager.getResponse(data, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionsDialogFragment.dismiss();
                            ToastUtil.toast(getApplicationContext(), ((MessageEntry) baseEntry).getDescription());
                        }
                    });
                }
            }
        });
    }

    private void playlistInsertNewAction(final DialogFragment actionsDialogFragment, String data) {
        // For a new playlist the server replies with another form, used to name the playlist,
        // which opens the create dialog.
        OkHttpManager.getResponse(data, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof FormEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionsDialogFragment.dismiss();
                            playlistInsertCreateAction((FormEntry) baseEntry);
                        }
                    });
                }
            }
        });
    }

    private void playlistInsertCreateAction(FormEntry formentry) {
        // When the name is confirmed, builds a URL from the form's text field and the encoded
        // title, then appends every other field.
        PlaylistCreateDialogFragment playlistCreateDialogFragment = new PlaylistCreateDialogFragment();
        playlistCreateDialogFragment.setFormEntry(formentry);
        playlistCreateDialogFragment.setListener(new PlaylistCreateDialogFragment.InteractionListener() {
            @Override
            public void onPositive(DialogFragment dialog, FormEntry formEntry, String title) {
                // create the url to insert track into the newlyCreated playlist
                FieldEntry fieldEntry = formEntry.getField(FieldEntry.TYPE_TEXT);
                if (fieldEntry == null) {
                    dialog.dismiss();
                    return;
                }
                // For text field name, title My Mix and one other field pos with value 1, the URL
                // ends in ?name=My+Mix&pos=1.
                StringBuilder newlyCreatedUrl = new StringBuilder(formEntry.getUrl());
                newlyCreatedUrl.append("?");
                newlyCreatedUrl.append(fieldEntry.getEntryID().getID());
                newlyCreatedUrl.append("=");
                try {
                    newlyCreatedUrl.append(URLEncoder.encode(title, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If the title cannot be encoded, the dialog closes and no request is sent.
                    dialog.dismiss();
                    return;
                }
                for (FieldEntry entry : formEntry.getFields()) {
                    if (entry.getType().equals(FieldEntry.TYPE_TEXT)) {
                        continue;
                    }
                    newlyCreatedUrl.append("&");
                    newlyCreatedUrl.append(entry.getEntryID().getID());
                    newlyCreatedUrl.append("=");
                    if (entry.getValue() != null) {
                        try {
                            newlyCreatedUrl.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                playlistInsertCreateConfirm(dialog, newlyCreatedUrl.toString());
            }
        });
        playlistCreateDialogFragment.show(getSupportFragmentManager(), "PlaylistCreateDialogFragment");
    }

    private void playlistInsertCreateConfirm(final DialogFragment dialog, String url) {
        // Sends the create-and-insert URL; a message reply closes the dialog and shows its text.
        OkHttpManager.getResponse(url, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            ToastUtil.toast(getApplicationContext(), ((MessageEntry) baseEntry).getDescription());
                        }
                    });
                }
            }
        });
    }

    private void playlistRemoveAction(final DialogFragment actionsDialogFragment, final NormalEntry normalEntry, String data) {
        // Once the server confirms with a message, the row is also removed from the current grid.
        OkHttpManager.getResponse(data, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionsDialogFragment.dismiss();
                            ToastUtil.toast(getApplicationContext(), ((MessageEntry) baseEntry).getDescription());
                            contentAdapter.removeEntry(normalEntry);
                        }
                    });
                }
            }
        });
    }

    private void playlistDeleteAction(final DialogFragment actionsDialogFragment, final NormalEntry normalEntry, String data) {
        // As with removal, the row leaves the grid once the server replies with a message.
        OkHttpManager.getResponse(data, UrlBuilder.getAuthHeaderMap(),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (result.length() > 64) {
                    LogUtil.d(TAG, "response: " + result.substring(0, 64));
                } else {
                    LogUtil.d(TAG, "response: " + result);
                }
                final BaseEntry baseEntry;
                try {
                    baseEntry = TreeJsonParser.parse(result, parentNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (baseEntry instanceof MessageEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionsDialogFragment.dismiss();
                            ToastUtil.toast(getApplicationContext(), ((MessageEntry) baseEntry).getDescription());
                            contentAdapter.removeEntry(normalEntry);
                        }
                    });
                }
            }
        });
    }

    abstract class ContentAdapter extends BaseAdapter {

        /**
         * Kept so loadNextPage can append to it and follow its pagination.
         */
        protected ListingEntry listingEntry;

        /**
         * The list taken from listingEntry when setData ran. It is null until then, and the
         * accessors below treat null as empty.
         */
        protected List<NormalEntry> data;

        protected Context context;

        protected LayoutInflater inflater;

        ContentAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        protected void setData(ListingEntry listingEntry) {
            this.listingEntry = listingEntry;
            this.data = listingEntry.getList();
            notifyDataSetChanged();
        }

        protected void removeEntry(NormalEntry normalEntry) {
            // Removes at most one row, the first whose EntryID equals the given one, then redraws.
            Iterator<NormalEntry> iterator = data.iterator();
            while (iterator.hasNext()) {
                NormalEntry entry = iterator.next();
                if (normalEntry.getEntryID().equals(entry.getEntryID())) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        protected ListingEntry getListingEntry() {
            return listingEntry;
        }

        protected List<NormalEntry> getData() {
            return data;
        }

        protected NormalEntry getEntry(int position) {
            return this.data == null ? null : this.data.get(position);
        }

        @Override
        public int getCount() {
            return this.data == null ? 0 : this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return this.data == null ? null : this.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    class GridAdapter extends ContentAdapter {

        GridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, with the view holder stored as the view's tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item_content, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final NormalEntry entry = this.data.get(position);
            // A null item keeps the recycled row as it was.
            if (entry == null) {
                return convertView;
            }
            holder.title.setText(entry.getTitle());
            if (entry instanceof AlbumEntry) {
                AlbumEntry albumEntry = (AlbumEntry) entry;
                holder.subtitle.setText(albumEntry.getArtistTitle());
            } else if (entry instanceof PlaylistEntry) {
                PlaylistEntry playlistEntry = (PlaylistEntry) entry;
                holder.subtitle.setText(playlistEntry.getTrackNo() + " " + getString(R.string.txt_playlist_tracks));
            } else {
                holder.subtitle.setText("");
            }
            if (entry instanceof IImagesContainer) {
                ImageProperty maxImage = ((IImagesContainer) entry).getMaxImage();
                String imgSrc = maxImage == null ? null : maxImage.getSrc();
                Picasso.with(context)
                        .load(imgSrc)
                        .placeholder(imgPlaceHolder)
                        .error(imgPlaceHolder)
                        .into(holder.imageView);
            } else {
                holder.imageView.setImageResource(imgPlaceHolder);
            }

            // Only entries with favorites or playlist actions show the more button. Listeners are
            // set on every bind because a recycled view may still carry an earlier entry's button;
            // here ACTION_MOVE also restores the alpha.
            if ((entry instanceof IFavoritesAction) || (entry instanceof IPlaylistAction)) {
                holder.btnMoreAction.setVisibility(View.VISIBLE);
                holder.btnMoreAction.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setAlpha(0.2f);
                        } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setAlpha(1f);
                                }
                            }, 100);
                        }
                        return false;
                    }
                });
                holder.btnMoreAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupActions(entry);
                    }
                });
            } else {
                holder.btnMoreAction.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView imageView;
            ImageButton btnMoreAction;

            ViewHolder(View view) {
                this.title = view.findViewById(R.id.txt_content_title);
                this.subtitle = view.findViewById(R.id.txt_content_subtitle);
                this.imageView = view.findViewById(R.id.img_content);
                this.btnMoreAction = view.findViewById(R.id.btn_more_action);
            }
        }
    }

    class ListAdapter extends ContentAdapter {

        ListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_content, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final NormalEntry entry = this.data.get(position);
            if (entry == null) {
                return convertView;
            }
            holder.title.setText(entry.getTitle());
            // The album view hides item artwork; other views show it, or the placeholder.
            if (viewType == BrowseViewType.AlbumHeaderView) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                if (entry instanceof IImagesContainer) {
                    ImageProperty maxImage = ((IImagesContainer) entry).getMaxImage();
                    String imgSrc = maxImage == null ? null : maxImage.getSrc();
                    Picasso.with(context)
                            .load(imgSrc)
                            .placeholder(imgPlaceHolder)
                            .error(imgPlaceHolder)
                            .into(holder.imageView);
                } else {
                    holder.imageView.setImageResource(imgPlaceHolder);
                }
            }
            // Unavailable playables other than radio get a disabled title; radio titles and
            // non-playables stay enabled.
            if ((entry instanceof PlayableEntry) && !(entry instanceof RadioEntry)) {
                holder.title.setEnabled(((PlayableEntry) entry).isAvailable());
            } else {
                holder.title.setEnabled(true);
            }
            if ((entry instanceof IFavoritesAction) || (entry instanceof IPlaylistAction)) {
                holder.btnMoreAction.setVisibility(View.VISIBLE);
                holder.btnMoreAction.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setAlpha(0.2f);
                        } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setAlpha(1f);
                                }
                            }, 100);
                        }
                        return false;
                    }
                });
                holder.btnMoreAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupActions(entry);
                    }
                });
            } else {
                holder.btnMoreAction.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView title;
            ImageView imageView;
            ImageButton btnMoreAction;

            ViewHolder(View view) {
                this.title = view.findViewById(R.id.txt_content_title);
                this.imageView = view.findViewById(R.id.img_content);
                this.btnMoreAction = view.findViewById(R.id.btn_more_action);
            }
        }
    }

    static class PlaybackListenerHandler extends Handler {

        private static final int BASE = 0xA0;
        static final int MSG_METAINFO_UPDATED = BASE + 1;
        static final int MSG_PLAYING = BASE + 2;
        static final int MSG_PAUSED = BASE + 3;
        static final int MSG_STOPPED = BASE + 4;
        static final int MSG_COMPLETION = BASE + 5;
        static final int MSG_VOLUME_CHANGED = BASE + 6;
        static final int MSG_POSITION_CHANGED = BASE + 7;
        static final int MSG_METADATA_CHANGED = BASE + 8;

        /**
         * Held weakly so a queued message does not keep a finished activity alive; once the
         * activity is gone, messages are dropped.
         */
        WeakReference<ServiceBrowseActivity> mActivity;

        PlaybackListenerHandler(ServiceBrowseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ServiceBrowseActivity activity = mActivity.get();
            if (activity == null)
                return;
            // Listener events and the activity's repeat-volume steps share this switch; the volume
            // step reads its direction from the message bundle.
            switch (msg.what) {
                case MSG_COMPLETION:
                    activity.onCompletion();
                    break;
                case MSG_METAINFO_UPDATED:
                    activity.updatePlaybackMeta((IPlayable) msg.obj);
                    break;
                case MSG_PLAYING:
                    activity.updatePlaybackState(PlaybackState.PLAYING);
                    break;
                case MSG_PAUSED:
                    activity.updatePlaybackState(PlaybackState.PAUSED);
                    break;
                case MSG_STOPPED:
                    activity.updatePlaybackState(PlaybackState.STOPPED);
                    break;
                case MSG_POSITION_CHANGED:
                    activity.updatePlayPosition(msg.arg1, msg.arg2);
                    break;
                case MSG_VOLUME_CHANGED:
                    activity.updateCurrentVolume(msg.arg1);
                    break;
                case MSG_METADATA_CHANGED:
                    activity.updatePlaybackMeta((IPlayable) msg.obj);
                    break;
                case MSG_CHANGE_VOLUME:
                    activity.changeVolume(msg.getData().getBoolean(MSG_BUNDLE_IS_VOLUME_DOWN));
                    break;
                default:
                    break;
            }
        }
    }
}

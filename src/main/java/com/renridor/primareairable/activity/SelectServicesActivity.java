/*
 * Screen for choosing a streaming service once a renderer is selected. onCreate shows the loading
 * bar, hides all four service buttons and calls requestAccessToken. On success that request stores
 * the access token in UrlBuilder and then calls browseBase, which fetches the base listing with
 * auth headers, caches it as the root node in TreeCache and reveals three of the buttons. Each
 * button reads the root node and its own service entry from TreeCache. It records the chosen
 * service on the application object and opens ServiceBrowseActivity with the two entry keys. View
 * changes from the network callbacks are posted through runOnUiThread.
 */
package com.renridor.primareairable.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.ServiceEntry;
import com.renridor.airable.utils.TreeCache;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;
import com.renridor.primareairable.data.AirableServices;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class SelectServicesActivity extends BaseActivity {
    private static final String TAG = "SelectServicesActivity";

    private ImageButton actionBack;
    private LinearLayout layoutSearch;
    private ProgressBar loadingBar;
    private ImageButton serviceTunein;
    private ImageButton serviceDeezer;
    private ImageButton serviceTidal;
    private ImageButton serviceQobuz;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_services);

        actionBack = findViewById(R.id.action_back);
        // Gives press feedback by dimming the button to 0.2 alpha on touch-down and restoring full
        // alpha 100 ms after touch-up; returning false leaves the event unconsumed so the click
        // listener below still fires.
        actionBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.2f);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1.0f);
                        }
                    }, 100);
                }
                return false;
            }
        });

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadingBar = findViewById(R.id.progress_loading);
        loadingBar.setVisibility(View.VISIBLE);

        // On tablets the search area in the action bar is hidden; on other devices it keeps its
        // layout default.
        if (myApp.isTablet()) {
            layoutSearch = findViewById(R.id.layout_actionbar_search);
            layoutSearch.setVisibility(View.GONE);
        }

        serviceTunein = findViewById(R.id.service_tunein);
        serviceDeezer = findViewById(R.id.service_deezer);
        serviceTidal = findViewById(R.id.service_tidal);
        serviceQobuz = findViewById(R.id.service_qobuz);

        serviceTunein.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each service handler follows the same steps: it returns quietly while TreeCache
                // has no entry for that service, for example when browseBase has not yet cached
                // the root listing. Otherwise it records the service choice before starting the
                // browse screen, and passes the root and service keys so ServiceBrowseActivity can
                // look both up in TreeCache.
                NormalEntry rootNode = TreeCache.getInstance().getRootNode();
                ServiceEntry tuneinService = TreeCache.getInstance().getTuneInService();
                if (tuneinService == null) return;

                myApp.setBrowseService(AirableServices.TUNEIN);
                Intent browseIntent = new Intent(SelectServicesActivity.this, ServiceBrowseActivity.class);
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT, rootNode.getEntryID().getKey());
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, tuneinService.getEntryID().getKey());
                startActivity(browseIntent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        serviceDeezer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalEntry rootNode = TreeCache.getInstance().getRootNode();
                ServiceEntry deezerService = TreeCache.getInstance().getDeezerService();
                if (deezerService == null) return;

                myApp.setBrowseService(AirableServices.DEEZER);
                Intent browseIntent = new Intent(SelectServicesActivity.this, ServiceBrowseActivity.class);
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT, rootNode.getEntryID().getKey());
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, deezerService.getEntryID().getKey());
                startActivity(browseIntent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        serviceTidal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalEntry rootNode = TreeCache.getInstance().getRootNode();
                ServiceEntry tidalService = TreeCache.getInstance().getTidalService();
                if (tidalService == null) return;

                myApp.setBrowseService(AirableServices.TIDAL);
                Intent browseIntent = new Intent(SelectServicesActivity.this, ServiceBrowseActivity.class);
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT, rootNode.getEntryID().getKey());
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, tidalService.getEntryID().getKey());
                startActivity(browseIntent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        serviceQobuz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalEntry rootNode = TreeCache.getInstance().getRootNode();
                ServiceEntry qobuzService = TreeCache.getInstance().getQobuzService();
                if (qobuzService == null) return;

                myApp.setBrowseService(AirableServices.QOBUZ);
                Intent browseIntent = new Intent(SelectServicesActivity.this, ServiceBrowseActivity.class);
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT, rootNode.getEntryID().getKey());
                browseIntent.putExtra(ServiceBrowseActivity.BUNDLE_KEY_BROWSEABLE_ENTRY, qobuzService.getEntryID().getKey());
                startActivity(browseIntent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        // INVISIBLE keeps the three buttons' space in the layout so nothing shifts when browseBase
        // reveals them; the fourth uses GONE and is not changed later in this class.
        serviceTunein.setVisibility(View.INVISIBLE);
        serviceDeezer.setVisibility(View.INVISIBLE);
        serviceTidal.setVisibility(View.INVISIBLE);
        serviceQobuz.setVisibility(View.GONE);

        requestAccessToken();
    }

    private void requestAccessToken() {
        // First of two chained requests: it fetches a token, and only after it succeeds is the
        // base listing requested.
        OkHttpManager.getResponse(UrlBuilder.getTokenRetrieveUrl(), new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.d(TAG, "onFailure: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the spinner is hidden and the exception message is
                        // shown, leaving the buttons hidden.
                        loadingBar.setVisibility(View.INVISIBLE);
                        ToastUtil.toast(getApplicationContext(), e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string here because it can only be consumed once; the
                // same string is then handed to the parser.
                String responseStr = response.body().string();

                BaseEntry tree;
                try {
                    // The parser turns the JSON into a typed entry; a null parent is passed
                    // because the response is the top of a tree.
                    tree = TreeJsonParser.parse(responseStr, null);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Only two outcomes are handled: an error entry shows an authentication toast, and
                // a token entry continues the chain. Any other entry type ends the callback with
                // no visible change.
                if (tree instanceof ErrorEntry) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                            ToastUtil.toast(getApplicationContext(), "Authentication Error");
                        }
                    });
                }
                else if (tree instanceof AccessTokenEntry) {
                    // The token must be stored before browseBase runs, because that request is
                    // built with UrlBuilder.getAuthHeaderMap().
                    UrlBuilder.setAccessToken((AccessTokenEntry) tree);
                    browseBase();
                }
            }
        });
    }

    private void browseBase() {
        // Requests the base URL with auth headers.
        OkHttpManager.getResponse(UrlBuilder.BASE, UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();

                BaseEntry tree;
                try {
                    tree = TreeJsonParser.parse(responseStr, null);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // Only a listing response replaces the cached root node; any other type leaves
                // TreeCache as it was.
                if (tree instanceof ListingEntry) {
                    TreeCache.getInstance().setRootNode((ListingEntry) tree);
                }
                // The three buttons are revealed after any parsed response, whether or not a
                // listing was cached; their click handlers guard against missing service entries.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.INVISIBLE);
                        serviceTunein.setVisibility(View.VISIBLE);
                        serviceDeezer.setVisibility(View.VISIBLE);
                        serviceTidal.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }
}

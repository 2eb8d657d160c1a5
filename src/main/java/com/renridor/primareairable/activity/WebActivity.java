/*
 * Shows a web page, used for service login, whose URL and title come from the "url" and "title"
 * intent extras, inside an AgentWeb view. The action-bar back button and system back both set
 * ServiceBrowseActivity.LOGIN_RESULT_CODE before closing. When a page load starts on a URL
 * containing "/oauth?code=", the web view is destroyed and the activity finishes. isDestroyed
 * records that so onDestroy does not destroy it a second time.
 */
package com.renridor.primareairable.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

public class WebActivity extends BaseActivity {
    private AgentWeb mAgentWeb;
    /**
     * Set only on the OAuth redirect path, where the web view is destroyed early.
     */
    private boolean isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // UI settings
        FrameLayout layoutWeb = findViewById(R.id.layout_web);
        TextView txtTitle = findViewById(R.id.txt_actionbar_title);

        ImageButton actionBack = findViewById(R.id.action_back);
        actionBack.setOnClickListener(v -> {
            setResult(ServiceBrowseActivity.LOGIN_RESULT_CODE);
            finish();
        });

        String url = getIntent().getStringExtra("url");

        txtTitle.setText(getIntent().getStringExtra("title"));

        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // oAuth authentication
                if (url.contains("/oauth?code=")) {
                    mAgentWeb.destroy();
                    isDestroyed = true;
                    finish();
                }
            }
        };

        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(layoutWeb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()// default settings
                .setWebViewClient(webViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        // Called on the built AgentWeb after loading has begun, so this session does not reuse
        // pages cached by earlier logins.
        mAgentWeb.clearWebCache();
    }

    @Override
    public void onBackPressed() {
        setResult(ServiceBrowseActivity.LOGIN_RESULT_CODE);
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Avoids destroying the web view twice after the OAuth redirect already did so.
        if (!isDestroyed)
            mAgentWeb.destroy();
    }
}

/*
 * Shows a service's login form, which is looked up in the shared tree cache by the key the browse
 * screen passed in. It sends the typed credentials to the form's URL and parses the reply against
 * the parent node. A listing ends the screen with a result. A message or an error is shown as a
 * toast. A new form replaces the current one and can be submitted again. Network callbacks arrive
 * off the UI thread and are passed to the UI thread before any view is touched.
 */
package com.renridor.primareairable.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FieldEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.utils.TreeCache;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Logs in to a service with the form the browse screen received. A listing in reply is cached
 * and handed back under "login_result_entry"; leaving without one hands back no data, and the
 * browse screen closes.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    /**
     * This is replaced when the server answers with another form, so the next login uses that
     * form's fields and URL.
     */
    private LoginFormEntry loginFormEntry;
    private NormalEntry parentNode;
    private ProgressBar loadingBar;
    private TextView txtDescription;
    private EditText editUsername;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // Extras hold cache keys, not the entries themselves; a key the cache no longer holds
        // gives a node that fails the type check below.
        NormalEntry formNode = TreeCache.getInstance().getNode(intent.getStringExtra(ServiceBrowseActivity.BUNDLE_KEY_LOGIN_FORM_ENTRY));
        parentNode = TreeCache.getInstance().getNode(intent.getStringExtra(ServiceBrowseActivity.BUNDLE_KEY_PARENT));
        // Without a usable form, the screen finishes at once through onBackPressed with a
        // data-less result, before any view is bound.
        if (!(formNode instanceof LoginFormEntry)) {
            onBackPressed();
            return;
        }
        loginFormEntry = (LoginFormEntry) formNode;

        findViewById(R.id.action_back).setOnClickListener(v -> onBackPressed());
        loadingBar = findViewById(R.id.progress_loading);
        ((TextView) findViewById(R.id.txt_actionbar_title)).setText(loginFormEntry.getTitle());
        txtDescription = findViewById(R.id.txt_login_description);
        txtDescription.setText(loginFormEntry.getDescription());
        editUsername = findViewById(R.id.edit_username);
        editPassword = findViewById(R.id.edit_password);
        Button btnLogin = findViewById(R.id.btn_login);
        // The user name is trimmed but the password is sent exactly as typed, because spaces may
        // belong to it.
        btnLogin.setOnClickListener(v -> login(editUsername.getText().toString().trim(), editPassword.getText().toString()));
    }

    /**
     * Text fields get the user name and password fields the password; other fields are not sent.
     */
    private void login(String username, String password) {
        Map<String, String> fieldMap = new HashMap<>();
        for (FieldEntry field : loginFormEntry.getFields()) {
            // Types are compared ignoring case. Each field is keyed by its entry ID, and a field
            // of any other type is not sent.
            if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_TEXT)) {
                fieldMap.put(field.getEntryID().getID(), username);
            } else if (field.getType().equalsIgnoreCase(FieldEntry.TYPE_PASSWORD)) {
                fieldMap.put(field.getEntryID().getID(), password);
            }
        }
        // The loading bar stays visible until the request fails or a reply has been handled.
        loadingBar.setVisibility(View.VISIBLE);
        OkHttpManager.getResponse(loginFormEntry.getUrl(), UrlBuilder.getAuthHeaderMap(), fieldMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so the views are updated on the UI
                // thread.
                runOnUiThread(() -> {
                    loadingBar.setVisibility(View.GONE);
                    ToastUtil.toast(LoginActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BaseEntry entry;
                try {
                    // Parsing against the parent node links a returned listing into the same tree
                    // as the form.
                    entry = TreeJsonParser.parse(response.body().string(), parentNode);
                } catch (JSONException e) {
                    // A reply that cannot be parsed becomes null, which onLoginResult only answers
                    // by hiding the loading bar.
                    entry = null;
                }
                final BaseEntry result = entry;
                runOnUiThread(() -> onLoginResult(result));
            }
        });
    }

    private void onLoginResult(BaseEntry entry) {
        loadingBar.setVisibility(View.GONE);
        if (entry instanceof ListingEntry) {
            // The listing is cached and only its key is returned, because the browse screen reads
            // entries from the cache by key.
            String key = entry.getEntryID().getKey();
            TreeCache.getInstance().putNode(key, (ListingEntry) entry);
            setResult(ServiceBrowseActivity.LOGIN_RESULT_CODE,
                    new Intent().putExtra(ServiceBrowseActivity.BUNDLE_KEY_LOGIN_RESULT_ENTRY, key));
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (entry instanceof MessageEntry) {
            ToastUtil.toast(this, ((MessageEntry) entry).getDescription());
        } else if (entry instanceof ErrorEntry) {
            ToastUtil.toast(this, ((ErrorEntry) entry).getMessage());
        } else if (entry instanceof LoginFormEntry) {
            loginFormEntry = (LoginFormEntry) entry;
            // Only the description is refreshed for a new form; the title set in onCreate stays
            // the same.
            txtDescription.setText(loginFormEntry.getDescription());
        }
    }

    @Override
    public void onBackPressed() {
        // The result code is the same as after a successful login, but without the extra, which
        // the browse screen reads as no login.
        setResult(ServiceBrowseActivity.LOGIN_RESULT_CODE);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}

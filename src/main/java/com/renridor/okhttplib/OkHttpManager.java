package com.renridor.okhttplib;

import java.io.IOException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous HTTP requests over one shared client. Callbacks run on OkHttp's worker threads
 * and get the response unread.
 */
public final class OkHttpManager {
    private static OkHttpClient client;

    private OkHttpManager() {
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static void getResponse(String url, Callback callback) {
        getResponse(url, null, null, callback);
    }

    public static void getResponse(String url, Map<String, String> headers, Callback callback) {
        getResponse(url, headers, null, callback);
    }

    /**
     * With fields, the request is a form POST of those fields; without, a GET. A url that cannot
     * be requested is reported to onFailure.
     */
    public static void getResponse(String url, Map<String, String> headers, Map<String, String> fields, Callback callback) {
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(url);
        } catch (RuntimeException e) {
            callback.onFailure(null, new IOException("Invalid url: " + url, e));
            return;
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        if (fields != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
            }
            builder.post(form.build());
        }
        getClient().newCall(builder.build()).enqueue(callback);
    }
}

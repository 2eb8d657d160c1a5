/*
 * Fetches a URL with a blocking HTTP GET and returns the whole body as text, with an optional
 * Authorization header. Both variants read through convertStreamToString and disconnect in
 * finally, whether the read succeeds or throws. Since the call blocks on network I/O, Android
 * requires it to run off the main thread.
 */
package com.renridor.airable.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestService {

    private static final String TAG = "HttpRequestService";

    public static final String GET_METHOD = "GET";
    public static final String POST_METHOD = "POST";

    /**
     * Milliseconds. It is applied only as the read timeout; the connect timeout stays at the
     * HttpURLConnection default.
     */
    public static final int TIMEOUT = 60000;

    public static String getStringResponse(String urlStr) throws IOException {

        HttpURLConnection urlConnection = null;
        String json = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(GET_METHOD);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.connect();

            // For HTTP error statuses getInputStream throws IOException, which reaches the caller
            // after the finally block disconnects.
            InputStream in = urlConnection.getInputStream();
            json = convertStreamToString(in);
            Log.i(TAG, "json: " + json);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return json;
    }

    public static String getStringResponse(String urlStr, String token) throws IOException {
        HttpURLConnection urlConnection = null;
        String json = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The token is sent as the header value exactly as given, with no scheme prefix added.
            urlConnection.addRequestProperty("Authorization", token);
            urlConnection.setRequestMethod(GET_METHOD);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            json = convertStreamToString(in);
            // A 500-character body is logged from index 300, which is its last 200 characters; a
            // 150-character body is logged whole.
            int length = json.length();
            // log only the tail of large responses
            Log.i(TAG, "size: " + length + "\n"
                    + "json: ..." +
                    json.substring(length > 200 ? length - 200 : 0));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return json;
    }

    /**
     * Returns an empty string for a null stream. It decodes with the platform default charset and
     * closes the stream even when a read fails.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
}

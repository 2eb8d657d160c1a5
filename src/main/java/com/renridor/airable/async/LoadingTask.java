/*
 * Fetches a bitmap for a URL in the background, checking a process-wide droid-fu ImageCache in
 * memory and on disk before downloading. It hands the result to a LoadingCallback together with
 * the list number and bundle given at construction. Downloads are retried and stored in the cache
 * as raw bytes before decoding. A managed task registers itself with the TaskManager singleton in
 * its constructor. It removes itself in onPostExecute, which also drops the callback reference.
 */
package com.renridor.airable.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.github.droidfu.cachefu.ImageCache;
import com.renridor.airable.utils.TaskManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadingTask extends AsyncTask<String, Object, Bitmap> {
    private static final String TAG = "LoadingTask";

    /**
     * Static and created by the first task constructed, so every later task shares it along with
     * the settings passed then, including the 24-hour expiration.
     */
    private static ImageCache imageCache;
    private static final int DEFAULT_POOL_SIZE = 3;
    private static final int DEFAULT_NUM_RETRIES = 3;
    private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;
    private static final int DEFAULT_HTTP_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_TTL_MINUTES = 60 * 24; // 24 hours

    private static long expirationInMinutes = DEFAULT_TTL_MINUTES;

    private LoadingCallback mCallback;
    private Context mContext;
    private boolean mIsException = false;
    private int mListNum;
    private Bundle mBundle;
    private String mId;
    private TaskManager mTaskManager;

    public interface LoadingCallback{
        public void setDrawable(Bitmap bitmap, int listNum, Bundle bundle);
    }

    public LoadingTask(Context context, LoadingCallback callback, boolean isManaged) {
        this(context, callback, 0, null, isManaged);
    }

    public LoadingTask(Context context, LoadingCallback callback, Bundle bundle, boolean isManaged) {
        this(context, callback, 0, bundle, isManaged);
    }

    public LoadingTask(Context context, LoadingCallback callback, int listNum, Bundle bundle, boolean isManaged) {
        mContext = context;
        mCallback = callback;
        mListNum = listNum;
        mBundle = bundle;
        if (imageCache == null) {
            imageCache = new ImageCache(200, expirationInMinutes, DEFAULT_POOL_SIZE);
            imageCache.enableDiskCache(mContext, 1);
        }
        if( isManaged ){
            mTaskManager = TaskManager.getInstance();
            // The id is built from the current time in milliseconds and kept so that onPostExecute
            // can remove the same registration.
            mId = "task_id_"+System.currentTimeMillis();
            mTaskManager.addTask(mId, this);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params[0];
        Bitmap bitmap = null;

        // try to locate the image in any of our cache levels
        if (imageCache.containsKeyInMemory(url)) {
            Log.e(TAG, "Memory cache was hit for " + url);
            bitmap = imageCache.getBitmap(url);
        } else{
            bitmap = imageCache.getBitmap(url);
            if (bitmap == null) {
                Log.e(TAG, "No image was found in cache for " + url);
                bitmap = downloadImage(url);
            } else {
                Log.e(TAG, "File cache was hit for " + url);
            }
        }
        return bitmap;
    }


    protected Bitmap downloadImage(String url) {
        int retries = 0;
        // Makes up to three attempts, with a one-second sleep after each failure. For example, two
        // failures followed by a success return on the third attempt after about two seconds of
        // sleeping.
        while (retries < DEFAULT_NUM_RETRIES) {
            try {
                final byte[] data = retrieveImageData(url);
                if (data != null) {
                    // The raw bytes are cached so that later tasks can hit the memory or disk
                    // cache for this URL.
                    imageCache.put(url, data);
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Throwable e) {
                Log.w(TAG, "download for " + url + " failed (attempt "
                        + (retries + 1) + ")");
                e.printStackTrace();
                SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
                retries++;
                continue;
            }
            // no data without an error: give up
            break;
        }
        // Set both when retrieveImageData returned null and when every attempt threw, so
        // onPostExecute reports null in either case.
        mIsException = true;
        return null;
    }

    private byte[] retrieveImageData(String address) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_HTTP_TIMEOUT);
            conn.setReadTimeout(DEFAULT_HTTP_TIMEOUT);

            // determine the image size
            int fileSize = conn.getContentLength();
            // A negative length means the server gave no size, and the image is then skipped
            // rather than read.
            if (fileSize < 0) {
                return null;
            }

            Log.d(TAG, "fetching image " + address + " (" + fileSize + ")");

            // download the file
            BufferedInputStream istream = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream imageData = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            int offset = 0;
            // Each read asks for at most the bytes still expected, so no more than fileSize bytes
            // are taken. For a 20000-byte image the reads ask for 8192, 8192 and then 3616 bytes.
            while (offset < fileSize
                    && (bytesRead = istream.read(buffer, 0, Math.min(buffer.length, fileSize - offset))) != -1) {
                imageData.write(buffer, 0, bytesRead);
                offset += bytesRead;
            }

            istream.close();
            return imageData.toByteArray();
        } finally{
            // Runs on every exit, including the early null return and any thrown I/O error.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mIsException) {
            mCallback.setDrawable(null, mListNum, mBundle);
        } else {
            mCallback.setDrawable(result, mListNum, mBundle);
        }
        // Dropping the callback releases whatever it references once the result has been
        // delivered.
        mCallback = null;
        if( mId != null ){
            mTaskManager.removeTask(mId);
        }
    }
}

/*
 * Stand-in for droid-fu's ImageCache (com.github.droidfu.cachefu, not served on a registry): image
 * bytes by URL in memory and, once enabled, in files of the app's cache folder; entries older than
 * the expiration are dropped.
 */
package com.github.droidfu.cachefu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
    private final long expirationMillis;
    private final Map<String, byte[]> memory;
    private final Map<String, Long> stored = new ConcurrentHashMap<>();
    private File diskDir;

    public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
        this.memory = new ConcurrentHashMap<>(initialCapacity);
        this.expirationMillis = expirationInMinutes * 60 * 1000;
    }

    /**
     * Keeps images also on disk, in the app's cache folder; the storage kind is not told apart.
     */
    public void enableDiskCache(Context context, int storageDevice) {
        diskDir = new File(context.getCacheDir(), "imagecache");
        diskDir.mkdirs();
    }

    public boolean containsKeyInMemory(String url) {
        return memory.containsKey(url) && !expired(url);
    }

    public Bitmap getBitmap(String url) {
        byte[] data = null;
        if (expired(url)) {
            memory.remove(url);
        } else {
            data = memory.get(url);
        }
        if (data == null && diskDir != null) {
            File file = diskFile(url);
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= expirationMillis) {
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    data = null;
                }
            }
        }
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void put(String url, byte[] data) {
        memory.put(url, data);
        stored.put(url, System.currentTimeMillis());
        if (diskDir != null) {
            try (FileOutputStream out = new FileOutputStream(diskFile(url))) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean expired(String url) {
        Long time = stored.get(url);
        return time != null && System.currentTimeMillis() - time > expirationMillis;
    }

    private File diskFile(String url) {
        return new File(diskDir, Integer.toHexString(url.hashCode()));
    }
}

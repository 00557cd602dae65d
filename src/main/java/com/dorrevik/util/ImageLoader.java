package com.dorrevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrevik.android.base.data.impl.DiskCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP on shared worker threads, caching them on disk under the cache
 * directory.
 */
public class ImageLoader {

    /**
     * Result of a load, on the main thread: the bitmap, or null when the load failed, and the url
     * exactly as requested.
     */
    public interface ImageLoadListener {

        void onImageLoaded(Bitmap bitmap, String url);
    }

    private static final int TIMEOUT_MS = 15000;

    private static final int CACHE_BYTES = 4194304;

    private static ExecutorService executor;

    private static volatile DiskCache cache;

    /**
     * @param context its cache directory is used until setCacheDir names one.
     */
    public ImageLoader(Context context) {
        if (cache == null) {
            setCacheDir(context.getCacheDir().getAbsolutePath());
        }
    }

    /**
     * Start the shared worker threads, if not started yet.
     */
    public static synchronized void init() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
    }

    public void initialize() {
        init();
    }

    /**
     * Cache images in a subdirectory of dir.
     */
    public static void setCacheDir(String dir) {
        cache = new DiskCache(new File(dir, "imageloader"), CACHE_BYTES);
    }

    public static void setCacheDirectory(String dir) {
        setCacheDir(dir);
    }

    /**
     * Load an image; callable from any thread.
     * 
     * @param url the image url; an empty one gives a null bitmap.
     * @param listener called on the main thread.
     */
    public void load(final String url, final ImageLoadListener listener) {
        if (TextUtils.isEmpty(url)) {
            deliver(null, url, listener);
            return;
        }
        init();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(fetch(url), url, listener);
            }
        });
    }

    public void loadImage(String url, ImageLoadListener listener) {
        load(url, listener);
    }

    private static Bitmap fetch(String url) {
        DiskCache c = cache;
        byte[] data = c.get(url);
        if (data == null) {
            data = download(url);
            if (data == null) {
                return null;
            }
            c.put(url, data);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void deliver(final Bitmap bitmap, final String url,
            final ImageLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onImageLoaded(bitmap, url);
            }
        });
    }
}

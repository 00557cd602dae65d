/*
 * Loads bitmaps off the main thread. load hands the url to a shared pool of three threads; fetch
 * reads the disk cache or downloads and stores; deliver posts the result to the main looper. The
 * pool and the cache are static and shared by every ImageLoader. The first constructor or
 * setCacheDir sets the cache, and init creates the pool on the first load.
 */
package com.dorrevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrevik.android.base.data.impl.DiskCache;
import com.dorrevik.android.base.image.ImageRequest;

import java.io.File;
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


    /**
     * 4 MiB (4 × 1024 × 1024), given to every DiskCache that setCacheDir creates.
     */
    private static final int CACHE_BYTES = 4194304;

    private static ExecutorService executor;

    private static volatile DiskCache cache;

    /**
     * @param context its cache directory is used until setCacheDir names one.
     */
    public ImageLoader(Context context) {
        // Only the first loader picks the cache directory. Later ones keep the existing cache,
        // including one set earlier by setCacheDir.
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

    /**
     * Cache images in a subdirectory of dir.
     */
    public static void setCacheDir(String dir) {
        // Replaces the shared cache. Loads already running keep the instance they read.
        cache = new DiskCache(new File(dir, "imageloader"), CACHE_BYTES);
    }

    /**
     * Load an image; callable from any thread.
     * 
     * @param url the image url; an empty one gives a null bitmap.
     * @param listener called on the main thread.
     */
    public void load(final String url, final ImageLoadListener listener) {
        if (TextUtils.isEmpty(url)) {
            // Even an empty url is delivered through the main looper, so the listener never runs
            // inside load.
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

    private static Bitmap fetch(String url) {
        // Read once so that get and put use the same cache even if setCacheDir swaps it during the
        // load.
        DiskCache c = cache;
        byte[] data = c.get(url);
        if (data == null) {
            data = ImageRequest.download(url);
            // A failed download is not cached, so the next load tries the network again.
            if (data == null) {
                return null;
            }
            c.put(url, data);
        }
        // BitmapFactory returns null for bytes it cannot decode, and that null reaches the
        // listener as a failed load.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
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

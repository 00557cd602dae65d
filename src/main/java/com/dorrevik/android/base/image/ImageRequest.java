/*
 * One image load owned by an ImageFetcher. On a worker thread, execute looks the key up in the
 * queue's cache, downloads on a miss and caches the bytes, decodes them, then posts to the main
 * thread, which unregisters the request from its fetcher and hands it to the listener once. The
 * listener field doubles as the once-only flag: it is nulled on cancel and just before the call,
 * so a later delivery or cancel finds nothing to call.
 */
package com.dorrevik.android.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Load of one image: from the cache, else over HTTP, stored in the cache afterwards.
 */
public class ImageRequest extends Request {

    private static final int TIMEOUT_MS = 15000;

    private final ImageFetcher owner;

    private final String url;

    private final String key;

    private final BitmapFactory.Options options;

    private final Bitmap defaultBitmap;

    private volatile ImageResponseListener listener;

    /**
     * Volatile because delivery writes it on the main thread while callers may read it on other
     * threads.
     */
    private volatile Bitmap bitmap;

    /**
     * @param cached the image when the cache already holds it; the request is then complete and
     *            the listener is not called.
     */
    ImageRequest(ImageFetcher owner, String url, Bitmap defaultBitmap,
            ImageResponseListener listener, Bitmap cached) {
        this.owner = owner;
        this.url = url;
        this.key = listener.key;
        this.options = listener.options;
        this.defaultBitmap = defaultBitmap;
        this.bitmap = cached;
        // A cached request is already complete, so it keeps no listener to call.
        this.listener = cached == null ? listener : null;
    }

    /**
     * @return the listener still waiting for this request, or null once it has been called or
     *         the request is cancelled or complete.
     */
    public ImageResponseListener getListener() {
        return listener;
    }

    /**
     * @return the image; null while it loads, the default bitmap when the load failed.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void cancel() {
        super.cancel();
        listener = null;
        // Removes the request from the fetcher's pending set; canceling a request that was never
        // queued is harmless because the remove finds nothing.
        owner.finished(this);
    }

    @Override
    protected void execute(Cache cache) {
        byte[] data = cache.get(key);
        if (data == null) {
            data = download(url);
            if (data != null) {
                // Only non-null downloads are stored, so a failed download leaves the cache
                // untouched and is tried again on the next load.
                cache.put(key, data);
            }
        }
        // Decoding runs on the worker, off the main thread.
        final Bitmap loaded = data == null ? null
                : BitmapFactory.decodeByteArray(data, 0, data.length, options);
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Unregisters even when canceled, so pending always shrinks once the load ends.
                owner.finished(ImageRequest.this);
                // Reads the volatile field once so that the check and the call use the same
                // listener.
                ImageResponseListener l = listener;
                if (isCanceled() || l == null) {
                    return;
                }
                listener = null;
                // A failed download and undecodable bytes both fall back to the default bitmap,
                // which may itself be null.
                bitmap = loaded != null ? loaded : defaultBitmap;
                l.onResponse(ImageRequest.this);
            }
        });
    }

    /**
     * @return the body of a 200 answer for the url, or null when the download fails.
     */
    public static byte[] download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // Only 200 counts; any other status, 206 included, returns null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // Malformed urls and network errors both end here as null.
            return null;
        }
    }
}

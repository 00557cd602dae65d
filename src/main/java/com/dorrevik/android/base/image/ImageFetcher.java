/*
 * Front end for image loads: get first decodes from the image cache on the calling thread and, on
 * a miss, queues an ImageRequest on the given RequestQueue. Queued requests stay in pending until
 * ImageRequest removes them through finished, on delivery or on cancel, so release can cancel
 * everything still outstanding.
 */
package com.dorrevik.android.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.RequestExecutorFactory;
import com.dorrevik.android.base.data.RequestQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Image loader running its loads on a request queue.
 */
public class ImageFetcher {

    private final RequestQueue queue;

    private final Set<ImageRequest> pending = new HashSet<ImageRequest>();

    public ImageFetcher(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Load an image. A cached image is in the returned request's bitmap at once and the listener
     * is not called; otherwise the listener gets the request when the load finishes.
     * 
     * @param url the image url.
     * @param defaultBmp the bitmap given when the load fails.
     * @param listener the listener.
     * @return the request, for its bitmap and to cancel it.
     */
    public ImageRequest get(String url, Bitmap defaultBmp, ImageResponseListener listener) {
        Cache cache = RequestExecutorFactory.getImageCache();
        // The listener must not be null, since its key and options drive the lookup; before
        // RequestExecutorFactory.init the cache is null and every call queues a load.
        byte[] data = cache == null ? null : cache.get(listener.key);
        Bitmap cached = data == null ? null
                : BitmapFactory.decodeByteArray(data, 0, data.length, listener.options);
        ImageRequest request = new ImageRequest(this, url, defaultBmp, listener, cached);
        // A cache hit whose bytes fail to decode also counts as a miss and is queued.
        if (cached == null) {
            synchronized (pending) {
                pending.add(request);
            }
            queue.add(request);
        }
        return request;
    }

    /**
     * Cancel every load still running, so no listener is called afterwards.
     */
    public void release() {
        ArrayList<ImageRequest> requests;
        synchronized (pending) {
            // Copies under the lock, then cancels outside it: cancel calls finished, which removes
            // from pending, and removing while iterating pending would throw
            // ConcurrentModificationException.
            requests = new ArrayList<ImageRequest>(pending);
        }
        for (ImageRequest request : requests) {
            request.cancel();
        }
    }

    void finished(ImageRequest request) {
        synchronized (pending) {
            pending.remove(request);
        }
    }
}

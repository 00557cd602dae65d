/*
 * Base class for image-load callbacks that also carries the cache key and decode options:
 * ImageFetcher.get reads them for its cache lookup, and the ImageRequest constructor copies them
 * for its load. Both are package-private and fixed at construction, and ImageRequest calls
 * onResponse at most once, on the main thread.
 */
package com.dorrevik.android.base.image;

import android.graphics.BitmapFactory;

/**
 * Receives the result of an image load, on the main thread.
 */
public abstract class ImageResponseListener {

    final String key;

    final BitmapFactory.Options options;

    /**
     * @param fetcher the loader the listener is used with.
     * @param url the image url.
     * @param key the key the image is cached under.
     * @param options the decode options, or null for the defaults.
     */
    public ImageResponseListener(ImageFetcher fetcher, String url, String key,
            BitmapFactory.Options options) {
        this.key = key;
        this.options = options;
    }

    /**
     * Called once the load has finished; {@link ImageRequest#getBitmap()} holds the image, or the
     * default bitmap when the load failed.
     */
    public abstract void onResponse(ImageRequest response);
}

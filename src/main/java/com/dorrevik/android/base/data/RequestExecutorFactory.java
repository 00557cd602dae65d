/*
 * Static holder for the image cache set by init and read by ImageFetcher.get; the field is
 * volatile so a value set on one thread is seen by the others. Before init, getImageCache returns
 * null and ImageFetcher skips its cache lookup.
 */
package com.dorrevik.android.base.data;

import android.content.Context;

/**
 * Keeps the caches for the request executors. API answers are never cached, so only the image
 * cache is kept.
 */
public final class RequestExecutorFactory {

    private static volatile Cache imageCache;

    private RequestExecutorFactory() {
    }

    public static void init(Context appCtx, Cache mainCache, Cache imageCache) {
        RequestExecutorFactory.imageCache = imageCache;
    }

    /**
     * @return the image cache given to init, or null before init.
     */
    public static Cache getImageCache() {
        return imageCache;
    }
}

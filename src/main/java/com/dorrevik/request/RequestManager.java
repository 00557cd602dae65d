package com.dorrevik.request;

import android.content.Context;

import com.dorrevik.android.base.image.ImageFetcher;
import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestExecutorFactory;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.impl.DiskCache;
import com.dorrevik.android.base.data.impl.ParserRegistry;

import java.io.File;
import java.util.ArrayList;

/**
 * Request manager, manage requests while provide access to the caches and the
 * image loader.
 * 
 */
public final class RequestManager {

    private static RequestManager instance;

    private RequestQueue mainQueue;

    private RequestQueue imageQueue;

    private ImageFetcher imageLoader;

    private Cache mainCache;

    private Cache imageCache;

    private Context context;

    /**
     * Get the instance of RequestManager.
     * 
     * @param context the context bind to this manager.
     * @return a valid request manager.
     */
    public static RequestManager getInstance(Context context) {
        // The first caller's context is kept until destroy() clears the instance; contexts passed
        // on later calls are ignored.
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    private RequestManager(Context context) {
        this.context = context;
        // Setup main cache.
        mainCache = new DiskCache(getCacheDirectory("main"), 1048576);
        // Parsers are registered before the main queue is created and started.
        registerHandlers();
        mainQueue = new RequestQueue(context.getApplicationContext(), mainCache, 2);
        mainQueue.start();
        // Setup image cache.
        imageCache = new DiskCache(getCacheDirectory("images"), 4194304);
        imageQueue = new RequestQueue(context, imageCache);
        imageQueue.start();
        imageLoader = new ImageFetcher(imageQueue);
        RequestExecutorFactory.init(context.getApplicationContext(), mainCache, imageCache);
    }

    /**
     * Add a request to the main queue.
     * 
     * @param request the request to add.
     */
    public final void addRequest(Request request) {
        mainQueue.add(request);
    }

    private static void registerHandlers() {
        ArrayList list = new ArrayList();
        list.add(new ResponseParser());
        ParserRegistry.setParsers(list);
    }

    private File getCacheDirectory(String uniqueName) {
        String cachePath = context.getCacheDir().toString();
        File cacheDir = new File(cachePath, uniqueName);
        // The mkdirs() result is ignored; it is false whenever the directory already exists, which
        // is the normal case after the first run.
        cacheDir.mkdirs(); // ensure directory is there.
        return cacheDir;
    }

    /**
     * Stop both queues, release the image loader and clear the static instance.
     */
    public static void destroy() {
        // Calling destroy() twice, or before any getInstance(), does nothing.
        if (instance == null) {
            return;
        }
        instance.release();
    }

    private void release() {
        mainQueue.stop();
        imageQueue.stop();
        imageLoader.release();
        context = null;
        // Clearing the instance makes the next getInstance() build a new manager with new queues
        // and caches.
        instance = null;
    }

    /**
     * To run image request, use this method to get an image loader.
     * 
     * @return a valid image loader.
     */
    public final ImageFetcher getImageLoader() {
        return imageLoader;
    }

}

/*
 * Runs Request objects on a fixed thread pool, handing each one the cache given at construction.
 * start creates the pool, add submits work to it, and stop cancels the tracked requests and shuts
 * the pool down; all three are synchronized on the queue. add needs start to have been called
 * first: before start, or after stop, executor is null and add throws NullPointerException.
 */
package com.dorrevik.android.base.data;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a pool of worker threads, handing each the queue's cache.
 */
public class RequestQueue {

    private static final int DEFAULT_THREADS = 4;

    private final Cache cache;

    private final int threads;

    private ExecutorService executor;

    /**
     * Weak keys let a request that no one references any more drop out on its own; the set serves
     * only stop, which cancels whatever is still in it.
     */
    private final Set<Request> requests = Collections.newSetFromMap(new WeakHashMap<Request, Boolean>());

    /**
     * @param context not needed by the queue itself.
     * @param cache the cache handed to the requests run by this queue.
     * @param threads the number of worker threads.
     */
    public RequestQueue(Context context, Cache cache, int threads) {
        this.cache = cache;
        this.threads = threads;
    }

    public RequestQueue(Context context, Cache cache) {
        this(context, cache, DEFAULT_THREADS);
    }

    /**
     * Start the worker threads.
     */
    public synchronized void start() {
        // Stopping first means a second start cancels the old requests and replaces the pool
        // instead of leaving the old one running.
        stop();
        executor = Executors.newFixedThreadPool(threads);
    }

    /**
     * Stop the worker threads; requests not delivered yet are cancelled.
     */
    public synchronized void stop() {
        for (Request request : requests) {
            request.cancel();
        }
        requests.clear();
        if (executor != null) {
            // shutdownNow interrupts running workers and drops queued tasks, whose requests were
            // already canceled above.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Add a request; it runs on a worker thread unless cancelled first.
     * 
     * @param request the request to run.
     */
    public synchronized void add(final Request request) {
        requests.add(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker, so a request canceled while it waits in the pool never
                // runs.
                if (!request.isCanceled()) {
                    request.execute(cache);
                }
            }
        });
    }
}

/*
 * Base for work run by RequestQueue: the queue calls execute on a worker thread with its cache,
 * and subclasses post results back with postToMain. Cancellation is a volatile flag that the queue
 * checks before running and subclasses check before delivering.
 */
package com.dorrevik.android.base.data;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A unit of work run by a {@link RequestQueue} on one of its worker threads.
 */
public abstract class Request {

    /**
     * Volatile so that a cancel made on the main thread is seen by the worker without locking.
     */
    private volatile boolean canceled;

    /**
     * Cancel the request: a queued request is skipped and a running one delivers nothing.
     */
    public void cancel() {
        canceled = true;
    }

    protected final boolean isCanceled() {
        return canceled;
    }

    /**
     * Run the request on a worker thread.
     * 
     * @param cache the cache of the queue running the request.
     */
    protected abstract void execute(Cache cache);

    protected static void postToMain(Runnable runnable) {
        // Builds a new Handler on the main Looper on each call, so posting from any thread runs
        // the runnable on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Reads the stream to its end in 8 KB chunks and always closes it, even when a read throws.
     */
    protected static byte[] readAll(InputStream in) throws IOException {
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
    }
}

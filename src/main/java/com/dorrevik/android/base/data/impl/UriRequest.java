/*
 * On a worker thread, execute builds the query or form body from params, connects with retries,
 * requires a 2xx answer, parses the UTF-8 body as a JSONObject and hands it to the parser from
 * ParserRegistry. Every outcome, including a missing uri or parser, becomes a result or an error
 * that deliver posts to the main thread, where running is cleared and the callback is skipped if
 * the request was canceled. post, params and the retry policy are plain fields read on the worker,
 * so they are set before the request is queued.
 */
package com.dorrevik.android.base.data.impl;

import android.net.Uri;

import com.dorrevik.android.base.data.Cache;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.DefaultRetryPolicy;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.parser.ResultParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP request to an API uri. The JSON answer goes through the registered {@link ResultParser}
 * and the result to the callback, on the main thread. Answers are never cached.
 */
public class UriRequest<T> extends Request {

    private final Uri uri;

    private final DataCallback<T> callback;

    private boolean post;

    private Map<String, String> params;

    /**
     * 10 s for each connect and read, and one retry: at most two connection attempts.
     */
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1);

    /**
     * Written on the worker when execute starts and on the main thread at delivery, hence
     * volatile.
     */
    private volatile boolean running;

    /**
     * @param uri the uri to request; null makes the request fail.
     * @param callback the callback, or null when the answer is not wanted.
     */
    public UriRequest(Uri uri, DataCallback<T> callback) {
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * @param post true to POST the params as a form, false to GET with the params in the query.
     */
    public void setPost(boolean post) {
        this.post = post;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * @return true from the start of the request until its result is delivered or it is
     *         cancelled.
     */
    public boolean isRunning() {
        return running && !isCanceled();
    }

    @Override
    protected void execute(Cache cache) {
        running = true;
        Object result = null;
        Throwable error = null;
        try {
            if (uri == null) {
                throw new IllegalArgumentException("uri is null");
            }
            ResultParser parser = ParserRegistry.getParser();
            if (parser == null) {
                throw new IllegalStateException("no ResultParser registered");
            }
            // Any exception here, including a body that is not a JSON object, is caught below and
            // delivered as a failure.
            result = parser.parse(new JSONObject(load()));
        } catch (Exception e) {
            error = e;
        }
        deliver(result, error);
    }

    private void deliver(final Object result, final Throwable error) {
        postToMain(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Cleared before the cancel check so that isRunning turns false even for a
                // canceled request.
                running = false;
                if (isCanceled() || callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    // The erased cast checks nothing here; a parser result that is not a T fails
                    // where the callback uses it as T.
                    callback.onSuccess((T) result);
                }
            }
        });
    }

    private String load() throws IOException {
        HttpURLConnection conn = connect();
        try {
            int status = conn.getResponseCode();
            // Integer division keeps only 2xx: 200 and 204 pass, while 304 and 404 become an
            // IOException, and an empty 204 body then fails JSON parsing.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + uri);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Send the request, trying again after a failed connection as the retry policy allows.
     */
    private HttpURLConnection connect() throws IOException {
        String form = encodeParams();
        String target = uri.toString();
        // Example: a GET to a uri ending /p?a=1 with params {b=2} targets /p?a=1&b=2, and a uri
        // ending /p targets /p?b=2; POST keeps the uri as it is.
        if (!post && form.length() > 0) {
            target += (uri.getQuery() == null ? "?" : "&") + form;
        }
        // attempt counts from 0, so a maxRetries of 1 allows attempts 0 and 1; the loop ends only
        // by returning a connection or throwing.
        for (int attempt = 0;; attempt++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            try {
                conn.setConnectTimeout(retryPolicy.getTimeoutMs());
                conn.setReadTimeout(retryPolicy.getTimeoutMs());
                if (post) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // The form is written again on every attempt, since each try opens a new
                    // connection.
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(form.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                // Sends the request here so that connection failures are retried inside this loop;
                // an HTTP error status does not throw, so it is not retried.
                conn.getResponseCode();
                return conn;
            } catch (IOException e) {
                conn.disconnect();
                // A canceled request stops retrying at its next failure, and the last IOException
                // goes up to execute as the delivered error.
                if (attempt >= retryPolicy.getMaxRetries() || isCanceled()) {
                    throw e;
                }
            }
        }
    }

    private String encodeParams() throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Form encoding turns a space into '+', so {q=a b} yields q=a+b; pairs follow the
                // map's iteration order.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                // A null value is sent as the key with a bare '=', for example k=.
                if (e.getValue() != null) {
                    sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }
}

/*
 * Immutable pair of values read by UriRequest.connect: timeoutMs applies to both the connect and
 * the read, and a maxRetries of 1 gives two attempts in all.
 */
package com.dorrevik.android.base.data;

/**
 * Timeout of one attempt and how many times a failed connection is tried again.
 */
public class DefaultRetryPolicy {

    private final int timeoutMs;

    private final int maxRetries;

    public DefaultRetryPolicy(int timeoutMs, int maxRetries) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}

/*
 * Paired success and failure callbacks; UriRequest calls at most one of them, and none once
 * canceled.
 */
package com.dorrevik.android.base.data;

/**
 * Result of a request, delivered on the main thread.
 */
public interface DataCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable error);
}

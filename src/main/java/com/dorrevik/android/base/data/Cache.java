/*
 * Two-method byte store in which eviction is up to the implementation, so a key written earlier
 * may later return null.
 */
package com.dorrevik.android.base.data;

/**
 * Byte store keyed by string, used for downloaded images.
 */
public interface Cache {

    /**
     * @return the bytes stored under key, or null when there are none.
     */
    byte[] get(String key);

    void put(String key, byte[] data);
}

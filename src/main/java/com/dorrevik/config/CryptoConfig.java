/*
 * Holder of two public string constants for other code to read, with a private constructor so that
 * it is never instantiated.
 */
package com.dorrevik.config;

/**
 * AES key and IV of the legacy user table's PASSWORD column (see CryptoUtil.decrypt).
 */
public final class CryptoConfig {

    // Placeholders: the real legacy key/IV are not in the repository, so old PASSWORD values cannot be decrypted.
    public static final String KEY = "0000000000000000";

    public static final String IV = "0000000000000000";

    private CryptoConfig() {
    }
}

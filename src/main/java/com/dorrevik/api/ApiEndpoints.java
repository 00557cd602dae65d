/*
 * Each constant carries its own code string, and getCode returns it unchanged, independent of
 * name() or ordinal.
 */
package com.dorrevik.api;

/**
 * Codes sent to the collector (UrlBuilder.buildCollectUri) as the "code" parameter.
 */
public enum ApiEndpoints {

    /** 崩溃日志 */
    CC_CRASH("cc_crash");

    private final String code;

    private ApiEndpoints(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

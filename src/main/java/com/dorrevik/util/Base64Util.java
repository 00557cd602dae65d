/*
 * Decodes Base64 text with the platform decoder and its default flags, through one static call
 * that keeps no state.
 */
package com.dorrevik.util;

import android.util.Base64;

/**
 * Base64 工具
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * 解码Base64字符串
     * @param str Base64字符串
     * @return 解码后的字节；格式错误时抛出IllegalArgumentException
     */
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
